/*
 * Writes GIFs through GIFTool and the GIF block classes, then reads them back with javax.imageio
 * through Pictures to check frame count, height, palette, looping and frame delay. Input pictures
 * and outputs go in a cache directory. The activity started in two of the tests is used only for
 * its Context and content resolver. The error paths are checked too: frames that can't be read are
 * skipped, an output that can't be written gives false, and a failing stream raises IOException.
 */
package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GIFToolTest {

	@Test
	public void gifflenWritesOneLoopingFramePerShot() throws Exception {
		JYTSpotActivity activity = Robolectric.setupActivity(JYTSpotActivity.class);
		ArrayList<Uri> frames = new ArrayList<Uri>();
		for (int i = 0; i < 3; i++) {
			// Three JPEGs of 640, 540 and 440 pixels wide, all 480 high.
			File shot = new File(activity.getCacheDir(), "IMG_1." + i + ".jpg");
			frames.add(Uri.fromFile(Pictures.write(Pictures.wash(640 - 100 * i, 480), shot, Bitmap.CompressFormat.JPEG)));
		}
		File out = new File(activity.getCacheDir(), "out.gif");

		GIFTool.renderFramesUsingGifflen(frames, out.getPath(), activity, BitzahLib.specs.get("CGA"));

		ImageReader gif = Pictures.gif(out);
		assertEquals(3, gif.getNumImages(true));
		// The third frame comes out 384 high even though its source is only 440 wide.
		assertEquals(384, gif.read(2).getHeight());
		// The four colours a CGA frame may use.
		int[] cga = { 0x000000, 0x55FFFF, 0xFF55FF, 0xFFFFFF };
		Pictures.assertLoopingFrame(gif, 1, cga);
		IIOMetadataNode root = (IIOMetadataNode) gif.getImageMetadata(1).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
		// GIF delays are counted in hundredths of a second, so 25 is a quarter second per frame.
		assertEquals("25", control.getAttribute("delayTime"));
	}

	@Test
	public void renderFramesSkipsFramesItCannotReadAndTellsOfAFileItCannotWrite() throws Exception {
		JYTSpotActivity activity = Robolectric.setupActivity(JYTSpotActivity.class);
		Uri gallery = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Pictures.wash(640, 480).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		shadowOf(activity.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(jpeg.toByteArray()));
		ArrayList<Uri> frames = new ArrayList<Uri>();
		// The first Uri names a file that does not exist. The second is served by the shadow
		// content resolver, so only that one reaches the GIF.
		frames.add(Uri.fromFile(new File(activity.getCacheDir(), "gone.jpg")));
		frames.add(gallery);
		File out = new File(activity.getCacheDir(), "out.gif");

		// A skipped frame alone still counts as success.
		assertTrue(GIFTool.renderFrames(frames, out.getPath(), activity, BitzahLib.specs.get("C64")));
		ImageReader gif = Pictures.gif(out);
		assertEquals(1, gif.getNumImages(true));
		Pictures.assertLoopingFrame(gif, 0, Pictures.C64);

		// The output path lies inside out, which is a file, so the GIF can't be created and
		// renderFrames must return false.
		assertFalse(GIFTool.renderFrames(frames, new File(out, "in-a-file.gif").getPath(), activity, BitzahLib.specs.get("C64")));
	}

	@Test
	public void frameWithItsOwnColourTableShowsThoseColours() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.gif");
		FileOutputStream out = new FileOutputStream(file);
		// The global table is all black, so red in the frame can only come from the local table.
		new GIFHeaderBlock(2, 2, new int[256], true).write(out);
		new GIFImageDescriptor(2, 2, new int[] { 0x000000, 0xFF0000 }).write(out);
		// All four pixels use index 1, which is red in the local table.
		new GIFBlock().writeDataStream(out, new int[] { 1, 1, 1, 1 });
		// 0x3b is the GIF trailer byte that ends the file.
		out.write(0x3b);
		out.close();

		assertEquals(0xFF0000, Pictures.gif(file).read(0).getRGB(1, 1) & 0xFFFFFF);
	}

	@Test(expected = IOException.class)
	public void dataStreamTellsOfAFailedWrite() throws Exception {
		// A stream that fails on every byte, so the first write of the data stream must raise the
		// IOException.
		OutputStream full = new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("No space left on device");
			}
		};
		new GIFBlock().writeDataStream(full, new int[1000]);
	}

}
