/*
 * Writes one GIF image descriptor in this order: the 0x2C separator, the position and size as
 * little-endian words, a packed flags byte, an optional local color table, and the LZW minimum
 * code size byte that comes just before the image data. Passing a non-null color array to the
 * constructor turns on the local table. With null, the descriptor carries no table of its own.
 * write returns the byte count, and each helper adds 0 for a piece whose IOException it swallowed.
 * write only reads the fields, so one instance can be written again before each frame.
 */
package co.ellazo.bitzah;

import java.io.IOException;
import java.io.OutputStream;

public class GIFImageDescriptor {

	private int imageSeparator = 0x2C;
	
	// Position of the image within the logical screen; always 0 here.
	private int imageLeftPosition = 0;
	private int imageTopPosition = 0;
	
	private int width = 0;
	private int height = 0;
	
	private int localColorTableFlag=0;
	private int interlaceFlag = 0;
	private int sortFlag=0;
	private int localColorTableSize=0; // 2 exp n+1
	
	private int [] colorTable= null; // Color table, if any
	
	
	public GIFImageDescriptor(int w, int h, int [] c)
	{
		width=w;
		height=h;
		
		colorTable=c; // If overriding color table.. 
		
		// A non-null array, even one with only 3 colors, always produces a full 256-entry local
		// table, because writeColorTable pads it.
		if (colorTable != null)
		{
			localColorTableSize = 7;
			localColorTableFlag = 1;
		}
		
	}
	
	
	private int writeByte(OutputStream os, int z)
	{
	 byte b;
	 int i=0;

	 b = (byte)(z & 0xff);
	 
	 try {
	 os.write(b);
	 i=1;
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;

	}

	private int writeWord(OutputStream os, int z)
	{
	 byte b;
	 int i=0;

	 b = (byte)(z & 0xff);
	 
	 try {
	 os.write(b);
	 b = (byte)((z/256) & 0xff);
	 os.write(b);
	 i=2;
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;
	}

	private int writeTriplet(OutputStream os, int z)
	{
	 byte b;
	 int i=0;

	 b = (byte)(z & 0xff);
	 
	 try {
	 os.write(b);
	 b = (byte)((z/256) & 0xff);
	 os.write(b);
	 b = (byte)((z/65536) & 0xff);
	 os.write(b);
	 i=3;
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;

	}

	private int writeRGBTriplet(OutputStream os, int z)
	{
	 byte b;
	 int i=0;

	 try {
	 b = (byte)((z/65536) & 0xff);
	 os.write(b);
	 b = (byte)((z/256) & 0xff);
	 os.write(b);
	 b = (byte)(z & 0xff);
	 os.write(b);
	 i=3;
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;

	}

	
	private int writeColorTable(OutputStream os)
	{
	 int i;
	 int bytesWritten = 0;
	 
	 // With a size of 7 this is 2^8 = 256, so a 3-color array is followed by 253 black entries.
	 int colors = (int)Math.round(Math.pow(2, this.localColorTableSize+1));
	 
	 System.out.println("LOCAL Color table contains " + colors + " bytes.");

	 
	 try {
		for(i=0;i<colorTable.length;i++)
		{

		   bytesWritten += writeRGBTriplet(os, colorTable[i]);
		}
		
		// pad the table to its full size
		for(i=0;i<(colors-colorTable.length);i++)
		{

		   bytesWritten += writeRGBTriplet(os, 0);
		}

		
	 }
	 catch (Exception e)
	 {
		
	 }
	 
	 return bytesWritten;
	
	}
	
	private int writePacked(OutputStream os)
	{
	 int z = 0;
	 int i=0;

	 
	 // Bit 7 is the table flag, bit 6 interlace, bit 5 sort, and the low three bits the size. With
	 // a table this is 0x80 + 7 = 0x87; without one it is 0x00.
	 z = z + ((localColorTableFlag & 0x01)<<7) + ((interlaceFlag & 0x01)<<6) +
			 ((sortFlag & 0x01)<<5) + (localColorTableSize & 0x07);
	     

	 
	 byte b = (byte)(z & 0xff);
	 
	 try {
	 os.write(b);
	 i=1;
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;

	}
	
	private int writeString(OutputStream os, String s)
	{
	 int i=0;

	 try {
	 os.write(s.getBytes());
	 i=s.length();
	 }
	 catch (IOException e)
	 {
		 
	 }
	 
	 return i;
	}
	
	
	/**
	 * Writes the same 19-byte NETSCAPE2.0 block as the header class, with a loop count of 0.
	 */
	public int writeNetscape20(OutputStream os)
	{
	 int i=0;

	 i = i + writeByte(os, 0x21);   // '!'
	 i = i + writeByte(os, 0xff);
	 i = i + writeByte(os, 0x0b);
	 i = i + writeString(os, "NETSCAPE");
	 i = i + writeString(os, "2.0");
	 i = i + writeByte(os,  3);
	 i = i + writeByte(os,  1);
	 i = i + writeWord(os,  0);
	 i = i + writeByte(os,  0);  // block terminator
	 
	 return i;

	}
	
	
	
	public int write(OutputStream os)
	{
		int i=0;
	
		i = i + writeByte(os, imageSeparator);  // 1 byte
		i = i + writeWord(os, imageLeftPosition); // 2 bytes 
		i = i + writeWord(os, imageTopPosition); // 2 bytes
		
		i = i + writeWord(os, width); // 2 bytes
		i = i + writeWord(os, height);// 2 bytes
		
		i = i + writePacked(os); // 1
		
		if (localColorTableFlag==1)
		{
			i = i + writeColorTable(os);
		}
		
		// LZW minimum code size, after any local color table
		i = i + writeByte(os, 8);

		// Without a local table the total is 1 + 8 + 1 + 1 = 11 bytes; with one, it is 11 + 768 =
		// 779.
		return(i);
		
	}
	
}
