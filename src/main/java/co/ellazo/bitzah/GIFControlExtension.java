/*
 * Writes a frame's GIF Graphic Control Extension carrying its delay and disposal method, and the
 * NETSCAPE2.0 application extension that makes the animation loop. Each writer returns the number
 * of bytes written, with failed writes adding nothing to the total.
 */
package co.ellazo.bitzah;

import java.io.IOException;
import java.io.OutputStream;

public class GIFControlExtension {

	private int extensionIntroducer = 33;
	private int graphicControlLabel = 249;
	private int blockSize = 4;
	private int delay = 25;
	private int reserved = 0;
	private int disposal = 2;
	private int input = 0;
	private int transparency = 0;
	
	/**
	 * The delay is in hundredths of a second, so the default 25 is a quarter second.
	 */
	public GIFControlExtension(int d) {
		delay = d;
	}
	
	private int writeByte(OutputStream os, int a) {
		int size = 0;
		try {
            os.write((byte)(a & 0xFF));
			size = 1;
        } catch (IOException e) {
            return size;
        }
		
		return size;
	}
	
	/**
	 * Little-endian, as GIF requires: 300 writes 0x2C, then 0x01.
	 */
	private int writeWord(OutputStream os, int a) {
		int size = 0;
		try {
            os.write((byte)(a & 0xFF));
            os.write((byte)((a / 256) & 0xFF));
			size = 2;
        } catch (IOException e) {
            return size;
        }
		return size;
	}
	
	private int writePacked(OutputStream os) {
		int size = 0;
		// Packs transparency in bit 0, user input in bit 1 and disposal in bits 2 to 4; disposal
		// 2, restore to background, with the rest 0 gives 0x08.
		int b = (transparency & 1) + ((input & 1) << 1) + ((disposal & 7) << 2);
		try {
            os.write((byte)(b & 0xFF));
			size = 1;
        } catch (IOException e) {
            return size;
        }
		
		return size;
	}
	
	private int writeString(OutputStream os, String st) {
		int size = 0;
		try {
			os.write(st.getBytes());
			// Counts characters, which equals bytes for these ASCII names.
			size = st.length();
        } catch (IOException e) {
            return size;
        }
        return size;
	}
	
	/**
	 * The 11 is the length of "NETSCAPE" plus "2.0"; then come a 3-byte sub-block with id 1 and
	 * loop count 0, which viewers take as loop forever, and a 0 terminator.
	 */
	public int writeNetscape20(OutputStream os) {
		int size = 0;
		
		size += writeByte(os, extensionIntroducer);
		size += writeByte(os, 0xff);
		size += writeByte(os, 11);
		
		size += writeString(os, "NETSCAPE");
		size += writeString(os, "2.0");
		
		size += writeByte(os, 3);
		size += writeByte(os, 1);
		
		size += writeWord(os, 0);
		size += writeByte(os, 0);

		return size;
	}
	
	/**
	 * Writes 8 bytes: introducer, label, block size 4, packed flags, delay word, transparent
	 * colour index and terminator.
	 */
	public int write(OutputStream os) {
		
		int size = 0;
		
		size += writeByte(os, extensionIntroducer);
		size += writeByte(os, graphicControlLabel);
		size += writeByte(os, blockSize);
		size += writePacked(os);
		
		size += writeWord(os, delay);
		size += writeByte(os, 0xff);
		size += writeByte(os, 0);
		
		return size;
	}
	
	
}
