package co.ellazo.bitzah;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Packs GIF image codes into data sub-blocks of at most 255 bytes. Each block starts with its
 * length byte, and a zero byte ends the stream.
 */
public class GIFBlock {

	private final int SIZE = 255;
	
	
	/**
	 * 9-bit codes for 8-bit pixels: clear is 256, end is 257, and the first free code is 258.
	 */
	int n_bits = 9;
	int maxcode = (1 << n_bits) - 1;
	int cur_accum = 0;
	int cur_bits = 0;
	
	int ClearCode = 256;
	int EOFCode = ClearCode + 1;
	int code_counter = ClearCode + 2;
	
	
	private int[] data;
	private int dataCount = 0;
	
	// number of bytes is max 255
	// data is an array of that size
	// count is how many slots are used
	
	public GIFBlock() {
		dataCount = 0;
		data = new int[SIZE];
	}
	
	public int put(OutputStream os, int[] d, int offset, int length) throws IOException {
		int size = 0;
		for (int i = 0; i < length; i++) {
			size += put(os, d[i + offset]);
		}
		return size;
	}
	
	public int put(OutputStream os, int d) throws IOException {
		data[dataCount++] = d;
		// is the buffer full when this data point was added?
		// write out the data and reset
		if (dataCount >= SIZE) {
			write(os); 
			dataCount = 0;
			data = new int[SIZE];
		}
		return 1;
	}
	
	public int size() {
		return dataCount;
	}
	
	public int remaining() {
		return (SIZE - dataCount);
	}
	
	/**
	 * Codes are packed least-significant bit first, as GIF requires. Example: a first code of 256
	 * writes 0x00 and leaves 1 bit pending.
	 */
	public void output(OutputStream os, int code) throws IOException {
		  cur_accum |= ( code << cur_bits );
	      cur_bits += n_bits;

	      while( cur_bits >= 8 ) {
	        put(os, (cur_accum & 0x000000ff) );
	        cur_accum >>= 8;
	        cur_bits -= 8;
	      }
	}
	
	/**
	 * Each pixel goes out as its own code, with no string table. code_counter follows the entries
	 * a decoder adds, and ClearCode resets it at maxcode (511).
	 */
	public void compress_pixel(OutputStream os, int byte1) throws IOException {
		 output(os, byte1);

	     /* .. until you can't create a new code */
	     if (code_counter < maxcode) {
	       code_counter++;
	     } else { 
	       /* .. Table full, need to Clear() */
	       output(os, ClearCode );
	       code_counter = ClearCode + 2;
	     }
	}
	
	public int write(OutputStream os) throws IOException {
		// An empty buffer writes nothing, not even a length byte.
		if (size() == 0) {
			System.out.println("--- nothing");	
			return 0;
		}
		os.write((byte)(dataCount & 0xFF));
		for (int i = 0; i < dataCount; i++) {
			os.write((byte)(data[i] & 0xFF));
		}
		return size() + 1;
	}
	
	public int writeTail(OutputStream os) throws IOException {
		os.write(0);
		return 1;
	}
	
	public void writeDataStream(OutputStream os, int[] eightBitData) throws IOException {
		
		output(os, ClearCode);
		
		for (int i : eightBitData) {
			compress_pixel(os, i);
		}
		
		output(os, EOFCode);

		// Flushes the last partial byte of code bits.
		if (cur_bits > 0) {
			put(os, cur_accum & 0x000000ff);
		}
		
		write(os);
		writeTail(os);
	}
}
