package co.ellazo.bitzah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives images shared or opened from other apps, applies the selected filter and offers to save
 * or share the result. The current file path, filter index and displayed bitmap are static, so
 * they outlive the activity instance.
 */
public class IntentLaunchActivity extends Activity {

	  public IntentBitzahSurface surface; // Intent based surface

	  
	  // configuration changes
	  public void onConfigurationChanged (Configuration newConfig) {
		  
		  // The layout is reset to activity_main on every configuration change, replacing the
		  // surface set in onCreate. The last rendered bitmap is put back into imageView1 when
		  // there is one.
		  super.onConfigurationChanged(newConfig);
		  
		  setContentView(R.layout.activity_main);
		  if(scaled != null) {
			  ImageView iv = (ImageView) findViewById(R.id.imageView1);
			  iv.setImageBitmap(scaled);
		  }	
	  }
	  
	    private static final int SAVE_WIDTH = 1024;
	    private static final int SAVE_HEIGHT = 768;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
	 super.onCreate(savedInstanceState);
	 this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	 	
	 surface = new IntentBitzahSurface(this, this);
	 this.setContentView(surface);

	 // find the intent that started this activity
	 Intent i = getIntent();
	 // get teh action specified in the intent
	 String action = i.getAction();
	 String mimetype = i.getType();
	 
	 if(action != null)
		 Log.i("Bitzah","Action is " + action);
	 if(mimetype != null)
		 Log.i("Bitzah","Mime-type is " + mimetype);
	 
	 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
             WindowManager.LayoutParams.FLAG_FULLSCREEN);
	 
	 // get the data from the intent
	 // use it later to put the data in. 
	 Uri uri = i.getData();
	 if(uri == null) {
		 // Falls back to the stream extra used by send intents; null when there is none.
		 uri = i.getParcelableExtra(Intent.EXTRA_STREAM);
	 }
	 
	 if(uri != null) {
		 Log.i("Bitzah","URI is " + uri.toString());
		 filePath = uri.toString();
		 // Renders with whatever filter index is left in the static field, which starts at 0.
		 BitzahSpec spec = BitzahLib.specs.get(BitzahLib.specList[specIndex]);
		 Bitmap image = renderFilePath(spec);
		 
		 if(image != null) {
			 renderDisplayImage (image, spec);
		 }
	 }	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public void onResume()
	 {
	  super.onResume();
	  surface.onResumeMySurfaceView();
	  if(scaled != null) {
		  // The surface can be resumed without a fresh render, so the last rendered bitmap is
		  // handed back to it.
		  surface.setBitmap(scaled);
	  }
	 }

	 public void onPause()
	 {
	  super.onPause();
	  surface.onPauseMySurfaceView();
	 }
	
	
	 private static final int SELECT_PHOTO = 100;
	 private static final int TAKE_PHOTO = 200;
	 private static final int TAKE_PHOTO_INTERNAL = 300;
	 private static String savedFileName;
	 
	  public static int specIndex = 0;
	  
	  private static Bitmap scaled = null;
	  
	  public final static String menuitems[]={"Camera","Gallery","Quit"};
	  public final static String postmenu[]={"Save to Gallery","Share ...","Discard Image"};
	  
	  private static String filePath = "untitled";
	  private static boolean fromCamera = false;
	  
	  public void pickGalleryImage() {
		// Picker
		  Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		  photoPickerIntent.setType("image/*");
		  startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	  }
	  
	  private static Uri cameraUri = null;
	  int photoResult = 0;
	  
	  public void pickCameraImageExternal() {
		  Intent intent = new android.content.Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		  cameraUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE_TEMP);
		  intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
		  // request landscape orientation
		  intent.putExtra("android.intent.extra.screenOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  startActivityForResult(intent, TAKE_PHOTO);		  
	  }

	  public void pickCameraImage() {
		  
		  // grab an intent for this activity
		  Intent intent = new Intent(this,BitzahActivity.class);
		  // setup a URI to grab the picture to.
		  cameraUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE_TEMP);
		  intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraUri);
		  // request landscape orientation
		  intent.putExtra("android.intent.extra.screenOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  // pass desired filter back to bitzah and let this activity know which to apply later
		  if(specName == null)
			  specName ="C64";
		  // send the spec so the bitzah activity (if this is what is used) knows which one to use
		  intent.putExtra("BITZAHFILTER",specName);	
		  startActivityForResult(intent,TAKE_PHOTO_INTERNAL);
	  }

	  public void openQuery2() {

	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle("Select Source");
	        alertDialog.setIcon(R.drawable.ic_launcher);
	        alertDialog.setItems(menuitems,
	        	new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.cancel();
                        switch(which) {
                        case 0:
                        	pickCameraImage();
                        	break;
                        case 1:
                        	pickGalleryImage();
                        	break;
                        case 2:
                        	IntentLaunchActivity.this.finish();
                        	break;
                        default:
                        	break;
                        }
	        		}
	        });
	        
	        alertDialog.show();
	        return;

	  }
	  
	  public void openQuery() {

	  }
	  
	  public void saveQuery() {

	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        alertDialog.setTitle("Save Image?");
	        alertDialog.setIcon(R.drawable.ic_launcher);
	        alertDialog.setItems(postmenu,
	        	new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case 0: // save
                        	// Saving sets filePath to a new output file and records savedFileName.
                        	// Both are reset afterwards, so the next tap counts as having no
                        	// image.
                        	clickSaveFile(getCurrentFocus());
                        	filePath = "untitled";
                        	scaled = null;
                        	break;
                        case 1: // share
                        	clickSaveFile(getCurrentFocus());
                        	filePath = "untitled";
                        	scaled = null;
                        	// savedFileName is null when this save failed.
                        	if(savedFileName != null) {
                        		File file = new File(savedFileName);
                        		SpamBurgerHelper sbh = new SpamBurgerHelper(IntentLaunchActivity.this,"My Bitzah","Checkout retrofilter.example today",file);
                        		sbh.share();
                        	}
                        	break;
                        case 2:	// cancel
                        	// Only camera captures are deleted on discard, and only inside DCIM,
                        	// so gallery originals are never removed here.
                        	if(fromCamera) {
                        		File f = new File(filePath);
                        		if(isInMediaStorageDir(f)) {
                        			f.delete();
                        		}
                        	}
                        	filePath = "untitled";
                        	IntentLaunchActivity.this.finish();
                        	break;
                        default:
                        	break;
                        }
	        		}
	        });
	        
	        alertDialog.show();
	        return;

	  }
	    
	public void tapSelectImage(View view) {
		
		// if no image yet, open our dialog. otherwise we are ready to save.
		if(filePath.equals("untitled")) {
			openQuery2();
		} else {
			saveQuery();
		}
		
	}
	  
	  // take our max width and height and get the sample size that the file must
	  // be loaded at to reduce it's size. 
	public static int calculateInSampleSize(
	            BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;
	    
	    Log.d("Bitzah","source file is " + options.outWidth + "x" + options.outHeight);

	    
	    // Images no larger than the request keep a sample size of 1. Example: 3264x2448 against
	    // 1024x768 gives round(3.1875)=3 for width and round(3.1875)=3 for height, so 3 is used.
	    if (height > reqHeight || width > reqWidth) {
	        final int heightRatio = Math.round((float) height / (float) reqHeight);
	        final int widthRatio = Math.round((float) width / (float) reqWidth);
	        
	        // Choose the smallest ratio as inSampleSize value
	        if(heightRatio < widthRatio)
	        	inSampleSize = heightRatio;
	        else
	        	inSampleSize = widthRatio;
	    }

	    return inSampleSize;
	}
	
	public static Bitmap decodeSampledBitmapFromFile(String filePath,
	        int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
	    // allocated. This avoids loading a full-size photo just to measure it.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(filePath, options);

	    // Calculate inSampleSize
	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
 	    options.inPreferredConfig=Bitmap.Config.ARGB_8888;
 	    return BitmapFactory.decodeFile(filePath, options);
	}
	
	// the same for a content or file Uri, which is opened once to measure and once to decode
	public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri,
	        int reqWidth, int reqHeight) throws IOException {

	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    InputStream is = context.getContentResolver().openInputStream(uri);
	    BitmapFactory.decodeStream(is, null, options);
	    is.close();

	    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

	    options.inJustDecodeBounds = false;
	    options.inPreferredConfig=Bitmap.Config.ARGB_8888;
	    is = context.getContentResolver().openInputStream(uri);
	    Bitmap b = BitmapFactory.decodeStream(is, null, options);
	    is.close();
	    return b;
	}
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	public static final int MEDIA_TYPE_IMAGE_TEMP = 3;
	public static final int MEDIA_TYPE_GIF = 4;
	public static final int MEDIA_TYPE_FINAL = 5;
	
	static String specName = "C64";
	
	// handle images returned from the gallery or the camera
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		Log.d("Bitzah","Inside onActivityResult");
		Log.d("Bitzah","Inside onActivityResult (request code = " + requestCode + ")");
		Uri selectedImage = null;
		fromCamera = false;
		
		if(imageReturnedIntent != null)
	        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
        
        boolean doRender = false;
        
        // image has been set. use to 1) render to screen, 2) render to file again.
        Bitmap image = null;
        
        // get our specification to deal with.
		specName = BitzahLib.specList[specIndex];
		BitzahSpec spec = BitzahLib.specs.get(specName);
		
        switch(requestCode) {
        case SELECT_PHOTO:
        	
            if(resultCode == RESULT_OK){  
                // getData() is called without a null check. RESULT_OK with a null intent would
                // throw here.
                String url = imageReturnedIntent.getData().toString();  
                
                // get our uri
            	if(url.startsWith("content://")) {  
                	
					try {
						// sampled down, as local file paths are
						image = decodeSampledBitmapFromUri(this, Uri.parse(url), spec.postWidth, spec.postHeight);
						doRender = true;
						filePath = url;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
            	} else {
            		
            		selectedImage = imageReturnedIntent.getData();
		          
            		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		
            		Cursor cursor = getContentResolver().query(
		        		  selectedImage, filePathColumn, null, null, null);
            		// With no row there is no image. The returned DATA path goes through the
            		// sampled-decode branch of renderFilePath.
            		if(cursor == null) break;
            		if(!cursor.moveToFirst()) {
            			cursor.close();
            			break;
            		}
		
            		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            		filePath = cursor.getString(columnIndex);
            		cursor.close();
	       
            		doRender = true;
            		image = renderFilePath(spec);
    	        
            	}
            }
        	break;
        case TAKE_PHOTO:
        	fromCamera = true;
        	if(resultCode == RESULT_OK){  
        		Log.d("Bitzah"," TAKE_PHOTO -- RESULT OKAY");
        		
        		if(imageReturnedIntent != null) {        		
        			// set the file path from the returned data
        			filePath = imageReturnedIntent.getData().getPath();
        			Log.d("Bitzah","CAMERA FILE PATH = " + filePath);
        			Log.d("Bitzah","using bundled intent data");
        			doRender = true;
         			image = renderFilePath(spec);
        			
        		} else {	
        			Log.d("Bitzah","intent bundle was null");
            		// set the file path...
            		filePath = cameraUri.getPath();
            		Log.d("Bitzah","CAMERA FILE PATH = " + filePath);
            		doRender = true;
             		image = renderFilePath(spec);
        		}
        	}
        	
        	break;
        case TAKE_PHOTO_INTERNAL:
        	// we've returned from the BitzahActivity
        	fromCamera = true;
        	Log.i("Bitzah","resultCode = " + resultCode + " (OK = " + RESULT_OK + ")");
        	// photoResult always gets RESULT_OK here, whatever resultCode was returned.
        	photoResult = RESULT_OK;
        	if(resultCode == RESULT_OK){
        		Log.d("Bitzah"," TAKE_PHOTO BITZAH INTERNAL -- RESULT OKAY");
        		// set the file path...
        		Log.d("Bitzah","intent bundle was null");
        		filePath = cameraUri.getPath();
        		Log.d("Bitzah","CAMERA FILE PATH = " + filePath);
        		doRender = true;
        		
        		// set the spec chosen from the bitzah activity
        		if(imageReturnedIntent != null) {
	               	String sentSpec = imageReturnedIntent.getExtras().getString("BITZAHFILTER");
	            	// Only a name found in specList changes the selection. An unknown or missing
	            	// name leaves the previous filter in place.
	            	for(int i=0;i<BitzahLib.specList.length;i++) {
	            		if(BitzahLib.specList[i].equals(sentSpec)) {
	            			specIndex = i;
	            			specName = sentSpec;
	            		}
	            	}
        		}
	         	spec = BitzahLib.specs.get(specName);
         		image = renderFilePath(spec);
			}
        	break;
        }
        
		// The non-short-circuit & is used, but both sides are plain booleans, so the result
		// matches &&.
		if(doRender & image != null) {
			renderDisplayImage(image,spec);
		}
	}

	// use this to render a chosen image to the screen (but not again to file on disk)
	private void renderDisplayImage (Bitmap image, BitzahSpec spec) {
	   
		if(image != null) {
		  
		   // scale to the filter's working size before applying the filter
		   Bitmap newimage = BitzahLib.bitzahfy(Bitmap.createScaledBitmap(image, spec.preWidth, spec.preHeight, true)
				   							          .copy(Bitmap.Config.ARGB_8888, true),specName);
		   Log.d("Bitzah", " just got back from bitzahfy()");
		   // Kept in a static field so onResume and onConfigurationChanged can show it again.
		   scaled = Bitmap.createScaledBitmap(newimage, spec.postWidth, spec.postHeight, false);
		   Log.d("Bitzah", " just updated the bitmap with the scaled version");
		   
		   surface.setBitmap(scaled);
			
		}

	}
	
	
	private Bitmap renderFilePath (BitzahSpec spec) {
		
		Bitmap image = null;
		
		if(filePath.startsWith("content://") || filePath.startsWith("file://")) {
	  		try {
				image = decodeSampledBitmapFromUri(this, Uri.parse(filePath), spec.postWidth, spec.postHeight);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	  	} else {
	  		// handle a local file - get the resource down to a reasonable size
	  		//   before running out of memory.
	  		image = decodeSampledBitmapFromFile(filePath, spec.postWidth, spec.postHeight);
	  		// Portrait images are turned 90 degrees so the result is always landscape. This only
	  		// applies to local files, not to content or file URIs.
	  		if(image != null && image.getWidth() < image.getHeight()) {
	  			Matrix matrix = new Matrix();
	  			matrix.postRotate(90);
	  			image = Bitmap.createBitmap(image,0,0,image.getWidth(),image.getHeight(),matrix,true);
	  		}
	  	}
		
		return image;
		
	}
	
	
	// move down the filter list and re-render
	public void decSpec() {
		
		// Wraps from the first filter to the last.
		specIndex--;
		if(specIndex < 0) {
			specIndex = BitzahLib.specList.length - 1;
		}
    	// filePath starts as "untitled", not empty, so this check still passes before any image is
    	// loaded. A failed decode then passes null to renderDisplayImage, which skips it.
    	if(!filePath.equals("")) {
    		specName = BitzahLib.specList[specIndex];
			BitzahSpec spec = BitzahLib.specs.get(specName);
			Bitmap image = renderFilePath(spec);
			renderDisplayImage(image,spec);
    	}
	}
	
	// move up the filter list and re-render
	public void incSpec() {
		
		specIndex++;
		// Wraps from the last filter back to the first.
		if(specIndex > BitzahLib.specList.length - 1) {
			specIndex = 0;
		}

    	if(!filePath.equals("")) {
			specName = BitzahLib.specList[specIndex];
			BitzahSpec spec = BitzahLib.specs.get(specName);
			Bitmap image = renderFilePath(spec);
			renderDisplayImage(image,spec);
    	}

	}
			

	
	
	
	// write modified file to disk
	public void clickSaveFile(View view) {
		
		// grab the source to apply our scaling factor
		BitzahSpec spec = BitzahLib.specs.get(specName);

		Bitmap image = null;
		// a share after a failed save sends nothing, not an earlier file
		savedFileName = null;
		
		if(filePath.startsWith("content://") || filePath.startsWith("file://")) {
	  		try {
				image = decodeSampledBitmapFromUri(this, Uri.parse(filePath), spec.postWidth, spec.postHeight);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	  	} else {
	  		// handle a local file - get the resource down to a reasonable size
	  		//   before running out of memory.
	  		image = decodeSampledBitmapFromFile(filePath, spec.postWidth, spec.postHeight);
	  		if(image != null && image.getWidth() < image.getHeight()) {
	  			Matrix matrix = new Matrix();
	  			matrix.postRotate(90);
	  			image = Bitmap.createBitmap(image,0,0,image.getWidth(),image.getHeight(),matrix,true);
	  		}
	  	}
		
		// the source can no longer be read: there is nothing to save
		if(image == null) {
			Toast.makeText(this, "Can't read " + filePath, Toast.LENGTH_LONG).show();
			return;
		}
		image = image.copy(Bitmap.Config.ARGB_8888, true);
	    
		// do the work
		Bitmap newimage = BitzahLib.bitzahfy(image,specName);

		// scale to the filter's working size
		image = Bitmap.createScaledBitmap(newimage, spec.preWidth, spec.preHeight, false);
		// scale up to the save size without filtering
		image = Bitmap.createScaledBitmap(image, SAVE_WIDTH, SAVE_HEIGHT, false);
		
        try {
        	
        	Log.d("Bitzah","FILE_DELETE = " + filePath);
			// The source is deleted before the new file is written, but only when it lies inside
			// DCIM.
			if(!filePath.startsWith("content://")) {
				File f = new File(filePath);
				if(isInMediaStorageDir(f)) {
					f.delete();
				}
			}
	      	
        	File f = getOutputMediaFile(MEDIA_TYPE_FINAL);
        	filePath = f.getAbsolutePath();
        	FileOutputStream fos = new FileOutputStream(f);
        	Log.d("Bitzah","WRITE_BITZAH = " + filePath);
 
          	image.compress(Bitmap.CompressFormat.PNG, 100, fos);
          	fos.close();  
          	
          	// save this for future use by jumping to sharing
          	savedFileName = filePath;

            // Registers the PNG with the media scanner so it appears in the gallery.
            MediaScannerConnection.scanFile(this,new String[]{filePath},null,
              		new MediaScannerConnection.OnScanCompletedListener() {
            			public void onScanCompleted(String path, Uri uri) {
            				Log.i("ExternalStorage", "Scanned " + path + ":");
            				Log.i("ExternalStorage", "-> uri=" + uri);
            			}
            });

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        
    }
	
	private static Uri getOutputMediaFileUri(int type){
		// Uri.fromFile throws if getOutputMediaFile returned null, for example when DCIM could not
		// be created.
		return Uri.fromFile(getOutputMediaFile(type));
	}
	
	// only files inside the media storage directory may be removed
	private static boolean isInMediaStorageDir(File f) {
		try {
			String base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getCanonicalPath();
			String path = f.getCanonicalPath();
			// Paths are canonicalised so ".." and symlinks cannot escape DCIM. The separator is
			// appended so a sibling directory whose name starts with "DCIM" does not match.
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// methods for building filename on disk
	static File getOutputMediaFile(int type){

		File mediaStorageDir = null;
		if(type == MEDIA_TYPE_IMAGE_TEMP) {
			mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		} else {
	    	mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		}

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()) {
	        Log.d("Bitzah", "failed to create directory " + mediaStorageDir.toString());
	        return null;
	    }

	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    	
	    File mediaFile = null;
	    	
	    if(type == MEDIA_TYPE_FINAL) {
	    	mediaFile = new File(mediaStorageDir.getPath()+ File.separator + "IMG_" + timeStamp + ".png");
			Log.d("Bitzah","File will be " + mediaFile.getPath());
	    } else if(type == MEDIA_TYPE_IMAGE || type == MEDIA_TYPE_IMAGE_TEMP){
	    	mediaFile = new File(mediaStorageDir.getPath()+ File.separator + "IMG_" + timeStamp + ".jpg");
			Log.d("Bitzah","File will be " + mediaFile.getPath());
	    } else if(type == MEDIA_TYPE_VIDEO) {
	    	mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
	    } else if(type == MEDIA_TYPE_GIF) {
	    	mediaFile = new File(mediaStorageDir.getPath() + File.separator + "EIGHTBITZAH_" + timeStamp + ".gif");
	    } else {
	        return null;
	    }
	    	
		try {
			mediaFile.createNewFile();
			// Made writable by all users so the external camera app can write the capture into the
			// file.
			mediaFile.setWritable(true,false);
		} catch (IOException e) {
			e.printStackTrace();
		}

	    return mediaFile;
	    
	}

}
