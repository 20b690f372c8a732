/*
 * Writes the opening of a GIF89a stream in this order: the signature and version, the screen width
 * and height, a packed flags byte, and the background index and aspect ratio bytes. A global color
 * table padded to 256 RGB entries follows, and then, only when looping was requested, a
 * NETSCAPE2.0 application extension. The constructor fixes the size, palette and loop choice, and
 * write returns the summed byte count. Each private helper swallows its IOException and returns 0
 * for that piece, so a short total is the only sign of a failed write.
 */
package co.ellazo.bitzah;

import java.io.IOException;
import java.io.OutputStream;

public class GIFHeaderBlock {

	private final String signature = "GIF";
	private final String version = "89a";
	private int width = 0;
	private int height = 0;
	private int globalColorTable = 1;
	private int colorResolution = 7;
	private int sortFlag = 0;
	
	/**
	 * Also the exponent in writeColorTable: 7 gives 2^8 = 256 entries, or 768 bytes.
	 */
	private int colorTableSize = 7; // table holds 2^(n+1) colors
	private int backgroundColorIndex = 0;
	private int pixelAspectRatio = 0;
	private boolean loop = false;
	
	private int[]colorTable;

	
	public GIFHeaderBlock(int w, int h, int [] colors, boolean loop)
	{
		width=w;
		height=h;
		colorTable=colors;
		this.loop=loop;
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

	/**
	 * Writes a little-endian 16-bit value, so 512 comes out as 0x00 then 0x02.
	 */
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

	/**
	 * Writes 0xRRGGBB as red, then green, then blue, so 0xff0000 becomes ff 00 00.
	 */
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
	 
	 int colors = (int)Math.round(Math.pow(2, this.colorTableSize+1));
	 
	 System.out.println("Color table contains " + colors + " bytes.");

	 
	 // A null array throws on its length inside this try and is caught, so 0 is returned.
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

	 // With the fields as set, this is 0x80 + 0x70 + 0 + 7 = 0xF7.
	 z = z + ((globalColorTable & 0x01)<<7) + ((colorResolution&0x07)<<4) +
	     ((sortFlag&0x01)<<3) + (colorTableSize &0x07);
	 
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
	
	public int writeNetscape20(OutputStream os)
	{
	 int i=0;

	 i = i + writeByte(os, 0x21);   // '!'
	 i = i + writeByte(os, 0xff);
	 // Block size 11 covers the eight letters of NETSCAPE and the three characters of 2.0.
	 i = i + writeByte(os, 0x0b);
	 i = i + writeString(os, "NETSCAPE");
	 i = i + writeString(os, "2.0");
	 i = i + writeByte(os,  3);
	 i = i + writeByte(os,  1);
	 // Loop count 0, which in the NETSCAPE2.0 convention means repeat forever.
	 i = i + writeWord(os,  0);
	 i = i + writeByte(os,  0);  // block terminator
	 
	 return i;

	}
	
	public int write(OutputStream os)
	{
		int i=0;
		
		i = i + writeString(os, signature);
		i = i + writeString(os, version);
		
		i = i + writeWord(os, width);
		i = i + writeWord(os, height);
		
		i = i + writePacked(os);
		
		i = i + writeByte(os, backgroundColorIndex);
		
		i = i + writeByte(os, pixelAspectRatio);
		
		if (globalColorTable==1)
		{
			i = i + writeColorTable(os);
		}
		
		if (loop)
			i = i + writeNetscape20(os);

		
		// With looping, a full run returns 13 + 768 + 19 = 800 bytes.
		return(i);
		
	}
	
}
