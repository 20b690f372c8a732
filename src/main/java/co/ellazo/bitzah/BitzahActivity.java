package co.ellazo.bitzah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.ellazo.fileutils.Storage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

public class BitzahActivity extends Activity {
	// Shot counts
	public static final int LOOP_SHOT_COUNT = 16; 
	public static final int PINGPONG_SHOT_COUNT = 9; 

	private long cameraDown;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    private static String storageBase;
    public static final int MEDIA_TYPE_IMAGE_TEMP = 3;
    public static final int MEDIA_TYPE_GIF = 4;

    // Storage state
    private static String[] storageList;

	// Instance level variables
	private RelativeLayout mLayout;
	private CameraPreview mPreview;
	private int specIndex = 0;
	private Uri cameraUri = null;
    ArrayList<Uri> shots = new ArrayList<Uri>();
    private Paint paint;
    int shotsToTake = 1;
    private String startFilter;

    MediaPlayer mediaPlayer = new MediaPlayer();

    public void checkStorageFidelity()
    {
		// get prefs
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// default storage base location
		storageBase = prefs.getString("storageBase", "");

		// prefs editor
		SharedPreferences.Editor editor = prefs.edit();

		// Get whatever storage list we're supposed to choose
		HashSet<String> observedStorage = Storage.getStorageSet();

		// Copy the storage set into the list
		int i=0;
		// The list is rebuilt from the current storage set on every check, so a saved base that
		// has since disappeared fails the contains test below and forces the dialog.
		storageList = new String[observedStorage.size()]; 
		for(String storage : observedStorage)
		{
			storageList[i++] = storage;
		}

		// Is the saved storage still available?
		boolean hasStorage = Arrays.asList(storageList).contains(storageBase);
		
		// An empty base means none was ever chosen or resetStorage cleared it; either way the user
		// must pick again before paths can point at that storage.
		if(storageBase.equals("") || !hasStorage) {
			// Storage selection dialog
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	
			// Settings dialog
			alertDialog.setTitle("Choose storage");
			alertDialog.setIcon(R.drawable.ic_launcher);
	
			// Add the items
			alertDialog.setItems(storageList, new DialogInterface.OnClickListener(){
				@Override public void onClick(DialogInterface dialog, int which) {
            		BitzahActivity.storageBase = storageList[which];
            		// The output Uri is recomputed once the base changes, so the next shot goes
            		// under the newly chosen storage instead of the default DCIM folder. An output
            		// Uri that the caller gave stays.
            		if (!getIntent().hasExtra(MediaStore.EXTRA_OUTPUT))
            			cameraUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE_TEMP);

        			// Update preferences
        			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BitzahActivity.this);

        			SharedPreferences.Editor editor = prefs.edit();
                	editor.putString("storageBase", BitzahActivity.storageBase);
                	editor.apply();

                	if (!getIntent().hasExtra(MediaStore.EXTRA_OUTPUT))
                		cameraUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE_TEMP);
				}
			});
	
			// Launch alert
			alertDialog.show();
       } 
    }

	// Camera key events
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		boolean eaten = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_CAMERA:
			if(mPreview != null) {
				// Evil hack to fake camera up/down
				cameraDown = System.currentTimeMillis();
				// A camera key press is turned into a touch-down at 0,0 so the preview's touch
				// handling serves as the shutter; cameraDown is kept so the matching up event
				// carries the same down time.
				MotionEvent mEvent = MotionEvent.obtain(cameraDown, System.currentTimeMillis(), 
						MotionEvent.ACTION_DOWN, 0, 0, 0, 0, 0, 0, 0, 0, 0);
				mPreview.onTouchEvent(mEvent);
				mEvent.recycle();
			}
			// Tracking is started so the system can report a long press, which onKeyLongPress
			// turns into burst mode.
			event.startTracking();
			eaten = true;
			break;
		default:
			eaten = super.onKeyDown(keycode, event);
		}
		return eaten;
	}

	@Override
	public boolean onKeyUp(int keycode, KeyEvent event) {
		boolean eaten = false;
		switch (keycode) {
		case KeyEvent.KEYCODE_CAMERA:
			if(mPreview != null) {
				// Evil hack to fake camera up/down
				MotionEvent mEvent = MotionEvent.obtain(cameraDown, System.currentTimeMillis(), 
						MotionEvent.ACTION_UP, 0, 0, 0, 0, 0, 0, 0, 0, 0);
				mPreview.onTouchEvent(mEvent);
			}
			eaten = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			// The menu key clears the saved storage and asks for it again.
			resetStorage();
			eaten = true;
			break;

		default:
			eaten = super.onKeyUp(keycode, event);
		}
		return eaten;
	}

    /**
     * Writes an empty base, which checkStorageFidelity then treats as unset and shows the chooser.
     */
    public void resetStorage() {
		// get prefs
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// prefs editor
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("storageBase", "");
    	editor.apply();

    	checkStorageFidelity();
    }

    public void onHomePressed() {

    }

	/** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
          File file = getOutputMediaFile(type);
          return file == null ? null : Uri.fromFile(file);
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
          // To be safe, you should check that the SDCard is mounted
          // using Environment.getExternalStorageState() before doing this.

          File mediaStorageDir = null;
          
          // Both branches give the public DCIM folder; a chosen storage base below replaces it for
          // every type.
          if(type == MEDIA_TYPE_IMAGE_TEMP)
          {
              mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                      Environment.DIRECTORY_DCIM);
          } else {
              mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                      Environment.DIRECTORY_DCIM);
          }

          if(storageBase != null && !storageBase.equals(""))
          {
        	  mediaStorageDir = new File(storageBase + File.separator + "DCIM");
          }

          // Create the storage directory if it does not exist
          if (! mediaStorageDir.exists()){
              // Returns null when the folder cannot be made; getOutputMediaFileUri then gives no
              // Uri, and no shot can be saved.
              if (! mediaStorageDir.mkdirs()){
                  Log.d("Bitzah", "failed to create directory " + mediaStorageDir.toString());
                  return null;
              }
          }

          // Create a media file name
          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
          File mediaFile = null;
          if (type == MEDIA_TYPE_IMAGE || type == MEDIA_TYPE_IMAGE_TEMP){
              mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                  "IMG_"+ timeStamp + ".jpg");
              Log.d("Bitzah", "File will be " + mediaFile.getPath());
          } else if(type == MEDIA_TYPE_VIDEO) {
              mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            		  "VID_"+ timeStamp + ".mp4");
          } else if(type == MEDIA_TYPE_GIF) {
              mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            		  "EIGHTBITZAH_"+ timeStamp + ".gif");
          } else if(type != MEDIA_TYPE_IMAGE_TEMP) { 
              return null;
          }

          try {
        	  // The empty file is created at once so the path exists, and it is made writable by
        	  // all users, not just the owner.
        	  mediaFile.createNewFile();
        	  mediaFile.setWritable(true,false);
          } catch (IOException e) {
        	  e.printStackTrace();
          }

          return mediaFile;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static results in BitzahLib are cleared on each create so an earlier run leaves no
        // result behind.
        BitzahLib.intent = null;
        BitzahLib.result = 0;

        shotsToTake = 1;
        
        if (getIntent() != null && getIntent().getExtras() != null) {
            // A caller may supply the output Uri through EXTRA_OUTPUT; otherwise a timestamped
            // file is made below.
            cameraUri = (Uri) getIntent().getExtras().get(MediaStore.EXTRA_OUTPUT);
            startFilter = getIntent().getExtras().getString("BITZAHFILTER");
        }

        // storageBase is static, so the storage check runs once per process, not on every create.
        if(storageBase == null)
        	checkStorageFidelity();

        if(cameraUri == null)
        	cameraUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE_TEMP);

        if(startFilter == null)
        	startFilter = PreferenceManager.getDefaultSharedPreferences(this).getString("BitzahFilter", "C64");
        
        // loadFilter replaces startFilter with the saved filter id, so both the intent's
        // BITZAHFILTER and the "BitzahFilter" default are overwritten here.
        loadFilter();

        playBeep("sounds/bitzah-open.mp3");
        
        resetShots();
        // Hide the window title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Create our layout and set it as the content of our activity.
        mLayout = new RelativeLayout(this);
        setContentView(mLayout);

        // Volume keys control the music stream, which the beeps play on.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        showWelcome();
    }

    private void showWelcome() {
    	// Get preferences list
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean dontShowMessage = prefs
				.getBoolean("dontShowFirstRun", false);

		// If we haven't seen the dialog before
		if (!dontShowMessage) {
			final SharedPreferences.Editor edit = prefs.edit();

			// show welcome notice
			final Dialog dialog = new Dialog(this);

			dialog.setContentView(R.layout.airplanmode);
			dialog.setTitle("Welcome");
			final CheckBox cb = (CheckBox) dialog.findViewById(R.id.dontShowWarningAgain);

			Button dialogButton = (Button) dialog
					.findViewById(R.id.dialogButtonOk);

			// if button is clicked, save the choice and close the custom dialog
			dialogButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (cb == null) {
						System.out
								.println("CheckBox cb is NULL!!!!");
					}

					// The choice is saved only when OK is pressed; closing the dialog any other
					// way shows it again next launch.
					edit.putBoolean("dontShowFirstRun", cb.isChecked());
					edit.commit();

					dialog.dismiss();
				}
			});

			dialog.show();
		}
    } 

    private void resetShots()
    {
    	shots = new ArrayList<Uri>();
    	shotsToTake = 1;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The native library is initialised before each new preview is built.
        BitzahLib.initlib();
        loadFilter();

        // Create our Preview view and add it to our layout in position zero.
        mPreview = new CameraPreview(this, 0, CameraPreview.LayoutMode.FitToParent, startFilter);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Index zero puts the preview beneath any other views in the layout.
        mLayout.addView(mPreview, 0, previewLayoutParams);
        mLayout.setBackgroundColor(Color.BLACK);
    }

    public void loadFilter() {
		// Load our prefs options
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Setup filter
		specIndex = prefs.getInt("BitzahFilterId", 0);
		// The saved index is used unchecked, so it must stay within specList.
		startFilter = BitzahLib.specList[specIndex];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mediaPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Because the Camera object is a shared resource, it's very
        // important to release it when the activity is paused.
        if (mPreview != null) {
			mPreview.stop();
			mLayout.removeView(mPreview);
			mPreview = null;
        }
    }

    /**
     * Steps back through specList, wrapping from 0 to the last entry.
     */
    public void decSpec() {
		specIndex--;
		if (specIndex < 0)
			specIndex = BitzahLib.specList.length - 1;
		mPreview.filter = BitzahLib.specList[specIndex];

		playBeep("sounds/bitzah-swipe.mp3");

		mPreview.invalidate();
    }

    /**
     * Steps forward through specList, wrapping from the last entry to 0.
     */
    public void incSpec() {
		specIndex++;
		if (specIndex > BitzahLib.specList.length - 1)
			specIndex = 0;

		mPreview.filter = BitzahLib.specList[specIndex];

		playBeep("sounds/bitzah-swipe.mp3");

		mPreview.invalidate();
    }

    public String join(String separator, String[] input){
    	String output = "";
        for (int index = 0; index < input.length; ++index)
        {
            output += input[index];

            // Add the separator if required.
            if (index != input.length - 1)
                output += separator;
        }
        return output;
    }

	public Uri saveToSDYUV(YuvImage outputImage) {
		if (cameraUri == null) {
			return null;
		}
		String myPath = cameraUri.getPath();
		// In multi-shot runs every shot after the first gets its index before the extension, e.g.
		// IMG_x.jpg, IMG_x.1.jpg, IMG_x.2.jpg; the first keeps the plain name, which is the Uri
		// passed on.
		if (shotsToTake > 1 && shots.size() > 0) {
			myPath = myPath.replace(".jpg", "." + Integer.toString(shots.size()) + ".jpg");
		}
		File myImage = new File(myPath);
		BufferedOutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(myImage));
			// JPEG quality is 90 here, against 100 in saveToSD.
			outputImage.compressToJpeg(new Rect(0, 0, outputImage.getWidth(), outputImage.getHeight()), 90, out);

			// Everything went according to plan
			out.flush();
			out.close();
			Log.i("BitzahActivity", "Wrote: " + myImage);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return Uri.fromFile(myImage);
	}

    /**
     * Returns null when the shot could not be written, or there is no folder for it.
     */
    public Uri saveToSD(Bitmap outputImage) {
		if (cameraUri == null) {
			return null;
		}
		String myPath = cameraUri.getPath();
		if (shotsToTake > 1 && shots.size() > 0) {
			myPath = myPath.replace(".jpg", "." + Integer.toString(shots.size()) + ".jpg");
		}
		File myImage = new File(myPath);
		BufferedOutputStream out = null;

		try {
			out = new BufferedOutputStream(new FileOutputStream(myImage));
			outputImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

			// Everything went according to plan
			out.flush();
			out.close();
			Log.i("BitzahActivity", "Wrote: " + myImage);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return Uri.fromFile(myImage);
    }

    public void doCapture(String filter, byte[] previewData, int lastPreviewWidth, int lastPreviewHeight) {
		Bitmap temp = BitzahLib.yuvToBitmap(lastPreviewWidth, lastPreviewHeight, previewData);

		Uri shot = saveToSD(temp);
		if (shot == null) {
			Toast.makeText(this, "Can't save the shot", Toast.LENGTH_LONG).show();
			return;
		}
		shots.add(shot);

		// If we have enough shots...
		if(shots.size() >= shotsToTake)
		{
			// A single shot and a multi-shot set differ only in BITZAHTYPE and the added
			// BITZAHSEQUENCE.
			if(shots.size() == 1) {
				// Single shot
				Uri uri = shots.get(0);

				Intent mIntent = new Intent(BitzahActivity.this, MainActivity.class);
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				mIntent.putExtra("BITZAHFILTER", filter);
				mIntent.putExtra("BITZAHTYPE", "SINGLE");

				saveFilter();

				// Reset capture
				mLayout.removeView(mPreview);
				mPreview = null;

				resetShots();
				
				// Finished.
				startActivity(mIntent);
				
			} else {
				// Multi shot
				Uri uri = shots.get(0);

				Intent mIntent = new Intent(BitzahActivity.this, MainActivity.class);
				mIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				mIntent.putExtra("BITZAHFILTER", filter);
				mIntent.putExtra("BITZAHTYPE", "MULTI");

				// Fewer than LOOP_SHOT_COUNT shots means ping-pong: 9 shots 0..8 gain 7..1, giving
				// 16 frames that loop without showing an end frame twice.
				if (shots.size() < LOOP_SHOT_COUNT) {
					// Ping pong: append the inner shots in reverse order
					int sz = shots.size();

                    for (int i = sz - 2; i >= 1; --i) {
                        final Uri reverse = shots.get(i);
                        shots.add(reverse);
                    }
				}
				// The list is handed over before resetShots swaps in a new list, so this one is
				// not cleared.
				mIntent.putParcelableArrayListExtra("BITZAHSEQUENCE", shots);

				saveFilter();

				// Reset capture
				mLayout.removeView(mPreview);
				mPreview = null;

				resetShots();

				// Finished.
				startActivity(mIntent);
			}			
		}
    }

    public void playBeep(String sound) {
		try {
			// Each beep stops and releases the last player so that only one sound plays and native
			// players do not pile up.
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}

			// Release the old player and start with a fresh one
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = new MediaPlayer();
			}

			final AssetFileDescriptor descriptor = this.getAssets().openFd(sound);

			mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());

			descriptor.close();

			mediaPlayer.prepare();
			mediaPlayer.setVolume(1f, 1f);
			mediaPlayer.start();

		} catch (Exception e) {
			// If we fail to load a sound... just continue with remaining sys
		}
    }

    public void saveFilter() {
		// Update prefs
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("BitzahFilterId", specIndex);
		editor.commit();
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            if(mPreview != null) {
                // A held camera key starts burst mode; onKeyDown has already tracked the event.
                mPreview.activateBurstMode();
                event.startTracking();
            }

        }
        return super.onKeyLongPress(keyCode, event);
    }

	@Override
    public void onBackPressed(){
		Intent intent = new Intent(this, JYTSpotActivity.class);
		startActivity(intent);
		finish();
    }

}
