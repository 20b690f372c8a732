package co.ellazo.bitzah;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.jiggawatt.giffle.Giffle;

public class GIFTool {
	
	  public void oldmain(String[] args)
	  {
	          
	          String name = "test.gif";
	  	int colorTable[]={0xff0000, 0x00ff00, 0x0000ff};
	  	int width=50;
	  	int height=50;
	  		
	          int data[] = new int[width*height];
	          int data2[] = new int[width*height];


	  		for(int i=0;i<width*height;i++)
	  		{
	  		  data[i]=0;
	  		  data2[i]=1;
	  		}
	  	
	  		
	  	try {
	  	
	  	    FileOutputStream fos = new FileOutputStream(name);
	  	    
	  	    GIFHeaderBlock ghb=new GIFHeaderBlock(width,height,colorTable,true);
	  	    GIFControlExtension gce = new GIFControlExtension(25);
	  	    GIFImageDescriptor gid = new GIFImageDescriptor(width,height,null);

	  		ghb.write(fos);
	  		gce.write(fos);
	  	    gid.write(fos);

	        GIFBlock blk = new GIFBlock();
	  		blk.writeDataStream(fos, data);

	  		gce.write(fos);
	  	    gid.write(fos);

	        GIFBlock blk2 = new GIFBlock();
	  		blk2.writeDataStream(fos, data2);

	  		fos.write(0x3b);
	  		
	  		fos.flush();
	  		fos.close();	  		
	  	}
	  	catch (Exception e)
	  	{
	  		
	  	}
	  }
	  
 	
	  // Builds a 256 color palette with 3 bits red, 2 bits green, 3 bits blue
		public static int[] get256ColorPalette() {

			int[] palette = new int[256];

			int index;

			int bigr,bigg,bigb;

			for (int r = 0; r < 8; r++)
				for (int g = 0; g < 4; g++)
					for (int b = 0; b < 8; b++) {
						
					  bigr = Math.round(r / 7.0f * 255.0f);
					  bigg = Math.round(g / 3.0f * 255.0f);					  
					  bigb = Math.round(b / 7.0f * 255.0f);

					  // Index layout is rrrgggbb over 8x4x8, but a 2-bit green field at bits 3-4
					  // overlaps the blue bits, so some entries are overwritten and others stay 0.
					  // For example, r=7, g=3, b=7 gives index 0xFF.
					  int color =  ((bigr << 16) + (bigg << 8) + (bigb));
					  
					  index = (r<<5) + (g<<3) + b;
					  
					  palette[index]=color;
					  
					}

			return palette;
		}
	  
		/**
		 * Maps 0xRRGGBB to an index in 3-3-2 layout: red in bits 5-7, green in bits 2-4, blue in
		 * bits 0-1. For example 0xFFFFFF maps to 7<<5 | 7<<2 | 3 = 0xFF.
		 */
		public static int get332FromRGBA(int color)
		{
			int r,g,b,result;
			
			b = (color & 0x000000ff) >>> 6;   // blue -> bits 0,1 
			g = ((color >>> 8) & 0x000000ff) >>> 5;   // green -> bits 2,3,4
			r = ((color >>> 16) & 0x000000ff) >>> 5;   // red -> bits 5,6,7
						
			result = (r<<5) + (g<<2) + b;
			
			result = result & 0xFF;
			
			return result;
						
			
		}
		
		public static int[] get256ColorFrame(Bitmap m) {
			
			int[] indices = new int[m.getWidth() * m.getHeight()];
			
			int c;
			for (int yyy = 0; yyy < m.getHeight(); yyy++) {
				for (int xxx = 0; xxx < m.getWidth(); xxx++) {
					c = m.getPixel(xxx,yyy);
					c = c & 0x00ffffff;   // drop alpha
				    c = get332FromRGBA(c);
					
					// Row-major order, the same pixel order that GIFBlock.writeDataStream
					// receives.
					indices[m.getWidth()*yyy+xxx]=c;
					
				}
				
			}
			
			return indices;
			
		}
		
		/**
		 * The string renderFilePath takes for a Uri: a content Uri whole, with its scheme, and
		 * any other Uri as its path.
		 */
		static String filePathOf(Uri uri) {
			return "content".equals(uri.getScheme()) ? uri.toString() : uri.getPath();
		}
		
		/**
		 * Render a file path (or Uri) to a Bitmap
		 */
	 static Bitmap renderFilePath(Activity act, String filePath, BitzahSpec spec) {
			Bitmap b = null;

			if (filePath.startsWith("content://")) 	{
				// it's a Uri from the gallery or other media source
				InputStream is = null;
				
				try {
					is = act.getContentResolver().openInputStream(
							Uri.parse(filePath));
					b = BitmapFactory.decodeStream(is);
					is.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			else    // it's a full file path outside the normal media sources
			{
				// Can return null, which is passed on.
				b = IntentLaunchActivity.decodeSampledBitmapFromFile(filePath,
						spec.postWidth, spec.postHeight);

				// portrait images are rotated to landscape
				if (b != null && b.getWidth() < b.getHeight()) {
					Matrix matrix = new Matrix();

					matrix.postRotate(90);
					b = Bitmap.createBitmap(b, 0, 0, b.getWidth(),
							b.getHeight(), matrix, true);

				}
			}

			return b;
			
	}
	
		/**
		 * Render the dithered images and encode them into an
		 * output GIF89a file via the pure java encoder. Returns false when the file could not be
		 * written.
		 */
		public static boolean renderFrames(ArrayList<Uri> frames, String filename, Activity act, BitzahSpec spec)
		{
			  int colorTable[] = new int[256];
			  
			  BitzahLib.getColorMap(colorTable, spec.palette);

			  BufferedOutputStream fos = null;
			  
			  try {
				  
				    // Every frame is scaled to 512x384, the same size given to the header and the
				    // descriptor.
				    int w=512, h=384; 
					
					fos = new BufferedOutputStream(new FileOutputStream(filename));
					
					
					// The palette from getColorMap becomes the global table. Frame pixels,
					// however, are indices from get332FromRGBA, so they only show the right colors
					// if that palette uses the same 3-3-2 order.
					GIFHeaderBlock ghb=new GIFHeaderBlock(w,h,colorTable,true);
					GIFControlExtension gce = new GIFControlExtension(25);
					GIFImageDescriptor gid = new GIFImageDescriptor(w,h,null);

					ghb.write(fos);
					
					
					for (Uri uri : frames) {
						String filePath = filePathOf(uri);
						Bitmap original = renderFilePath(act, filePath, spec);
						Bitmap b;

						// Frames that fail to decode or process are skipped and leave no data in
						// the file.
						if (original != null)
							original = Bitmap.createScaledBitmap(original,
									spec.preWidth, spec.preHeight, false);
						
						if (original != null) {
							b = BitzahLib.bitzahfy(original, spec.palette);

							if (b != null) {
								
								b = Bitmap.createScaledBitmap(b,
										w,h, false);
								
								int[] indices = get256ColorFrame(b);
								 								
								
								gce.write(fos);
								gid.write(fos);

						        GIFBlock blk = new GIFBlock();
						  		blk.writeDataStream(fos, indices);

							}

						}
					}

					
					  		// 0x3B is the GIF trailer byte and must come after the last frame.
					  		fos.write(0x3b);
					  		
					  		fos.flush();
					  		fos.close();	  		
					  		
					  	}
					  	catch (Exception e)
					  	{
					  		e.printStackTrace();
					  		try {
					  			if (fos != null) fos.close();
					  		} catch (IOException closing) {
					  			closing.printStackTrace();
					  		}
					  		return false;
					  	}
				return true;
		}
		
		
		/**
		 * Encoder based on the native Gifflen library, needs native compilation with NDK
		 */
		public static void renderFramesUsingGifflen(ArrayList<Uri> frames, String filename, Activity act, BitzahSpec spec)
		{

		       Giffle g = new Giffle();
		       
		       
		       
		       int w=512, h=384;
		       
		       
		       // The arguments are the frame size of 512x384, then 256 and 100 and 25, passed with
		       // no further meaning shown here. A non-zero result is logged, and no frames are
		       // added.
		       int result = g.Init(filename, w, h, 256,100,25);


		       if (result != 0)
		       {
		    	   Log.e("Bitzah", "Error creating output gif using Gifflen..");
		    	   return;
		       }
			
			for (Uri uri : frames) {
				String filePath = filePathOf(uri);
				Bitmap original = renderFilePath(act, filePath, spec);
				Bitmap b;

				if (original != null)
					original = Bitmap.createScaledBitmap(original,
							spec.preWidth, spec.preHeight, false);
				
				if (original != null) {
					b = BitzahLib.bitzahfy(original, spec.palette);

					if (b != null) {
						
                        b = Bitmap.createScaledBitmap(b,
							w,h, false);

						
						Log.i("Bitzah","Encoding frame for output...");
						
						int [] pixels = new int[w*h];
						
						// Stride w matches the scaled bitmap width, so the array holds the whole
						// frame.
						b.getPixels(pixels, 0, w, 0, 0, w, h);
						
					    g.AddFrame(pixels);

					 }

				}

			}
			
			g.Close();
			
			
		}

}
