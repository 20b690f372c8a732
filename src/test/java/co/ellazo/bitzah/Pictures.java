package co.ellazo.bitzah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Pictures for the tests, and what they check in filtered ones.
 */
public class Pictures {

	public static final int[] C64 = {
		0x000000, 0xFFFFFF, 0x68372B, 0x70A4B2, 0x6F3D86, 0x588D43, 0x352879, 0xB8C76F,
		0x6F4F25, 0x433900, 0x9A6759, 0x444444, 0x6C6C6C, 0x9AD284, 0x6C5EB5, 0x959595
	};

	public static final int[] GAMEBOY = { 0x0F380F, 0x306230, 0x8BAC0F, 0x9BBC0F };

	/** A picture with a colour wash across it, so that filtering it uses many colours. */
	public static Bitmap wash(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red and green each run from 0 to 254, because 639 * 255 / 640 = 254. Blue stays
				// at 128.
				b.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, 128));
			}
		}
		return b;
	}

	public static File write(Bitmap b, File file, Bitmap.CompressFormat format) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Bitmap.compress ignores the quality for PNG and uses it for JPEG.
		b.compress(format, 95, out);
		out.close();
		return file;
	}

	/** The picture's colours, as 0xRRGGBB, and -1 for any pixel that is not opaque. */
	public static Set<Integer> colours(Bitmap b) {
		Set<Integer> found = new HashSet<Integer>();
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int p : pixels) {
			// The unsigned shift leaves alpha as 0..255. A signed shift would give -1 for opaque
			// pixels.
			found.add(p >>> 24 == 0xFF ? p & 0xFFFFFF : -1);
		}
		return found;
	}

	public static Set<Integer> set(int[] palette) {
		Set<Integer> s = new HashSet<Integer>();
		for (int c : palette) {
			s.add(c);
		}
		return s;
	}

	/** A GIF file, read back by the JDK's own reader. */
	public static ImageReader gif(File file) throws IOException {
		ImageInputStream in = ImageIO.createImageInputStream(file);
		// next() throws when no reader knows the stream's format.
		ImageReader reader = ImageIO.getImageReaders(in).next();
		reader.setInput(in);
		return reader;
	}

	/** The frame's colours are all palette colours, and it loops forever. */
	public static void assertLoopingFrame(ImageReader gif, int frame, int[] palette) throws IOException {
		BufferedImage image = gif.read(frame);
		Set<Integer> colours = set(palette);
		// Every third pixel in each direction is checked.
		for (int y = 0; y < image.getHeight(); y += 3) {
			for (int x = 0; x < image.getWidth(); x += 3) {
				assertTrue(colours.contains(image.getRGB(x, y) & 0xFFFFFF));
			}
		}
		// The loop extension is always read from frame 0, whatever frame is asked for.
		IIOMetadataNode root = (IIOMetadataNode) gif.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
		IIOMetadataNode app = (IIOMetadataNode) root.getElementsByTagName("ApplicationExtension").item(0);
		assertEquals("NETSCAPE", app.getAttribute("applicationID"));
		// Sub-block 1 followed by a loop count of 0 (two bytes, low byte first) means the GIF
		// loops forever.
		assertArrayEquals(new byte[] { 1, 0, 0 }, (byte[]) app.getUserObject());
	}

	/** Every pixel is a palette colour, and several of them are used. */
	public static void assertFiltered(Bitmap b, int[] palette) {
		Set<Integer> found = colours(b);
		assertTrue("not palette colours: " + found, set(palette).containsAll(found));
		// A flat picture would pass the palette check alone, so at least three colours are
		// required.
		assertTrue("too few colours: " + found, found.size() > 2);
	}

}
