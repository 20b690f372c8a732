package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GIFToolTest {

	@Test
	public void gifflenWritesOneLoopingFramePerShot() throws Exception {
		JYTSpotActivity activity = Robolectric.setupActivity(JYTSpotActivity.class);
		ArrayList<Uri> frames = new ArrayList<Uri>();
		for (int i = 0; i < 3; i++) {
			File shot = new File(activity.getCacheDir(), "IMG_1." + i + ".jpg");
			frames.add(Uri.fromFile(Pictures.write(Pictures.wash(640 - 100 * i, 480), shot, Bitmap.CompressFormat.JPEG)));
		}
		File out = new File(activity.getCacheDir(), "out.gif");

		GIFTool.renderFramesUsingGifflen(frames, out.getPath(), activity, BitzahLib.specs.get("CGA"));

		ImageReader gif = Pictures.gif(out);
		assertEquals(3, gif.getNumImages(true));
		assertEquals(384, gif.read(2).getHeight());
		int[] cga = { 0x000000, 0x55FFFF, 0xFF55FF, 0xFFFFFF };
		Pictures.assertLoopingFrame(gif, 1, cga);
		IIOMetadataNode root = (IIOMetadataNode) gif.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
		assertEquals("25", control.getAttribute("delayTime"));
	}

}
