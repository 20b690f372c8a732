/*
 * Checks BitzahLib's image work under Robolectric: palette filtering with dithering, NV21 to ARGB
 * conversion, the colour map indexed by 332 value, and the preview path from an NV21 frame into a
 * post-size bitmap. Palettes, test pictures and palette assertions come from Pictures, and NV21
 * frames are built by CameraHost.toNv21.
 */
package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitzahLibTest {

	@Test
	public void filteringGivesOnlyPaletteColoursAndDithersBetweenThem() {
		Bitmap wash = Pictures.wash(160, 200);
		Pictures.assertFiltered(BitzahLib.bitzahfy(wash, "C64"), Pictures.C64);

		// halfway between the C64's two middle greys
		Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		flat.eraseColor(Color.rgb(0x80, 0x80, 0x80));
		Bitmap out = BitzahLib.bitzahfy(flat, "C64");
		// A flat grey between two palette colours must come out as exactly those two.
		assertEquals(new HashSet<Integer>(Arrays.asList(0x6C6C6C, 0x959595)), Pictures.colours(out));
		// Neighbours across and down differ, so the two colours alternate in a dither pattern
		// instead of forming bands.
		assertNotEquals(out.getPixel(0, 0), out.getPixel(1, 0));
		assertNotEquals(out.getPixel(0, 0), out.getPixel(0, 1));

		// an immutable picture comes back filtered in a new bitmap
		Bitmap fixed = Pictures.wash(40, 40).copy(Bitmap.Config.ARGB_8888, false);
		Pictures.assertFiltered(BitzahLib.bitzahfy(fixed, "GAMEBOY"), Pictures.GAMEBOY);
	}

	@Test
	public void nv21FrameBecomesItsColours() {
		// 4x2: a white 2x2 block, then a red one; Y plane, then V,U for each block
		byte[] frame = {
			(byte) 235, (byte) 235, 81, 81,
			(byte) 235, (byte) 235, 81, 81,
			(byte) 128, (byte) 128, (byte) 240, 90
		};
		Bitmap b = BitzahLib.yuvToBitmap(4, 2, frame);

		assertEquals(4, b.getWidth());
		assertEquals(2, b.getHeight());
		// Pixel (1,1) lies in the white block, whose chroma pair is 128,128, and (2,0) in the red
		// block, whose pair is 240,90.
		assertNear(0xFFFFFF, b.getPixel(1, 1));
		assertNear(0xFF0000, b.getPixel(2, 0));
	}

	/**
	 * Each of the three colour bytes may be off by up to 3 for rounding, and alpha must be 0xFF.
	 * For white, 0xFCFFFF passes and 0xFBFFFF fails.
	 */
	private static void assertNear(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			int e = (expected >> shift) & 0xFF, a = (actual >> shift) & 0xFF;
			assertTrue(Integer.toHexString(actual), Math.abs(e - a) <= 3);
		}
		assertEquals(0xFF, actual >>> 24);
	}

	@Test
	public void colourMapHoldsEachPaletteColourAtItsOwnIndex() {
		int[] map = new int[256];
		// The map has one slot for each of the 256 values of the 332 form.
		BitzahLib.getColorMap(map, "C64");

		for (int c : Pictures.C64) {
			assertEquals(Integer.toHexString(c), c, map[GIFTool.get332FromRGBA(c)]);
		}
		// No slot may hold a colour outside the palette, including slots that no palette colour
		// maps to.
		assertTrue(Pictures.set(Pictures.C64).containsAll(Pictures.set(map)));
	}

	@Test
	public void previewFrameFillsThePostSizeBitmap() {
		int[] argb = new int[640 * 480];
		Pictures.wash(640, 480).getPixels(argb, 0, 640, 0, 0, 640, 480);
		Bitmap post = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);

		// The 640x480 frame is filtered at 160x200 and drawn at 320x200, so rows keep their count
		// and each column is doubled.
		BitzahLib.yuvToBitzahTron(640, 480, CameraHost.toNv21(argb, 640, 480), 160, 200, 320, 200, "C64", post);

		Pictures.assertFiltered(post, Pictures.C64);
		// each pre-size pixel is two post pixels wide
		for (int x = 0; x < 320; x += 2) {
			assertEquals(post.getPixel(x, 50), post.getPixel(x + 1, 50));
		}
	}

}
