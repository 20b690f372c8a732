/*
 * Writes a GIF colour table as 3-byte red, green, blue entries from an int array, padded with
 * black entries up to the table size.
 */
package co.ellazo.bitzah;

import java.io.IOException;
import java.io.OutputStream;

public class GIFColorTable {

	private int[] colorTable;
	
	public GIFColorTable(int[] c) {
		colorTable = c;
	}
	private int writeRGBTriplet(OutputStream os, int c) {
		int size = 0;
		try {
			// Takes bytes from 0xRRGGBB, e.g. 0x123456 writes 0x12, 0x34, 0x56; returns 3 when all
			// writes succeed, else 0.
			os.write((byte)((c / 65536) & 0xFF));
			os.write((byte)((c / 256) & 0xFF));
			os.write((byte)(c & 0xFF));
			size = 3;
        } catch (IOException e) {
        }
		return size;
	}
	
	
	/**
	 * A size field n means 2^(n+1) entries; write passes 7, so 256 entries or 768 bytes, and a
	 * 16-colour array gets 240 black entries.
	 */
	private int writeColorTable(OutputStream os, int cts) {
		int size = 0;
		
		// the table holds 2^(cts + 1) entries
		
		cts = (int) Math.round(Math.pow(2, cts + 1));
		
		
		System.out.println("Color table contains " + cts + " bytes.");
		
		try {
			for (int i = 0; i < colorTable.length; i++) {
				size += writeRGBTriplet(os, colorTable[i]);
			}
			
			// pad out the remaining entries with 0
			for (int i = 0; i < (cts - colorTable.length); i++) {
				size += writeRGBTriplet(os, 0);
			}
			
        } catch (Exception e) {
            return size;
        }
		return size;
	}
	
	public int write(OutputStream os, int ColorTableSize) {
		int size = 0;
		
		// there will always be a color table
		size += writeColorTable(os, 7);

		return size;
	}
}
