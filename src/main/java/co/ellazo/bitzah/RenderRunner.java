/*
 * Runs one camera preview frame through the filter named by specname. It looks up that spec in
 * BitzahLib.specs and makes sure the preview has a bitmap. It then hands the frame bytes, the
 * spec's sizes and that bitmap to BitzahLib.yuvToBitzahTron, and invalidates the preview so it
 * redraws.
 */
package co.ellazo.bitzah;

import android.graphics.Bitmap;

/*
 * Renders a camera preview frame through the selected filter.
 */
public class RenderRunner implements Runnable
{

	private CameraPreview preview;
	private String specname;
	private byte data[];
	private int pw, ph;
	
	RenderRunner(CameraPreview preview, byte[] data, int pw, int ph, String specName)
	{
		this.preview = preview;
		this.data = data;
		this.pw=pw; this.ph = ph;
		specname = specName;
	}
	
	@Override
	public void run()
	{
		BitzahSpec spec = BitzahLib.specs.get(specname);
		
		if(preview.bmp == null || preview.bmp.getWidth() != spec.preWidth || preview.bmp.getHeight() != spec.preHeight)
		{
			preview.bmp = Bitmap.createBitmap(spec.postWidth,spec.postHeight,Bitmap.Config.ARGB_8888);
		}
		
		BitzahLib.yuvToBitzahTron(pw, ph, data,
				spec.preWidth,spec.preHeight,spec.postWidth,spec.postHeight,
				specname,preview.bmp);
		
		preview.invalidate();
	}

}
