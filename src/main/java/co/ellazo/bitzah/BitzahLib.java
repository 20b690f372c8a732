/*
 * Loads the native bitzahfy library when the class is first used and holds static tables shared
 * across the app: the ordered filter names in specList and the name-to-BitzahSpec map. Static
 * initializers run in source order, so the library load is attempted before either table is
 * filled. The native methods turn camera preview YUV bytes into bitmaps and apply palette filters.
 */
package co.ellazo.bitzah;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.HashMap;

public class BitzahLib {
	static {
		// A failed load is only logged, so the class still initializes and the error shows up
		// later as UnsatisfiedLinkError on the first native call.
		try {
			Log.i("JNI", "Trying to load libbitzahfy.so");
			System.loadLibrary("bitzahfy");
			Log.i("JNI", "I loaded libbitzahfy.so");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("JNI", "WARNING: Could not load libbitzahfy.so");
			ule.printStackTrace();
		}
	}

	// Static settings
	public static HashMap<String, BitzahSpec> specs = new HashMap<String, BitzahSpec>();
	
	public static int result = 0;
	public static Intent intent = null;
	/**
	 * BitzahActivity saves an index into this array as "BitzahFilterId" and cycles through it with
	 * wrap-around, so reordering changes which filter a saved index selects.
	 */
	public static String[] specList = {"C64", "SPECTRUM", "ATARI2600", "VIC20", "NES", "CGA", "HERCULES", "TANDY",
			"APPLE2", "GAMEBOY"};
	
	static {
		// Arguments are palette, pre width and height, then post width and height; for example,
		// C64 goes from 160x200 to 320x200.
		specs.put("C64", new BitzahSpec("C64", 160, 200, 320, 200));
		specs.put("SPECTRUM",  new BitzahSpec("SPECTRUM", 256, 192, 256, 192));
		specs.put("VIC20", new BitzahSpec("VIC20", 80, 160, 160, 160));
		specs.put("CGA", new BitzahSpec("CGA", 320, 200, 320, 200));
		specs.put("TANDY", new BitzahSpec("TANDY", 320, 200, 320, 200));
		specs.put("ATARI2600", new BitzahSpec("ATARI2600", 40, 192, 160, 192));
		specs.put("APPLE2", new BitzahSpec("APPLE2", 140, 192, 280, 192));
		specs.put("GAMEBOY", new BitzahSpec("GAMEBOY", 160, 160, 160, 160));
		specs.put("NES", new BitzahSpec("NES", 256, 240, 256, 240));
		specs.put("HERCULES", new BitzahSpec("HERCULES", 320, 200, 320, 200));		
	}

	// Function declarations
	public native static Bitmap yuvToBitzahlicious(int bw, int bh,
			byte[] yuvdata, int bzahType, int shots, String palette);
	public native static void yuvToBitzahTron(int bw, int bh,
			byte[] yuvdata, int preWidth, int preHeight, int postWidth,
			int postHeight, String usePal, Bitmap bitmap);
	public native static Bitmap bitzahfy(Bitmap obuf, String usePal);
	public native static void getColorMap(int[] input, String palette);
	public native static Bitmap yuvToBitmap(final int w, final int h,
			final byte[] yuvdata);
	public native static Bitmap initlib();
	public native static Bitmap yuvToAwesome(int bw, int bh, byte[] data,
			String filter);

}
