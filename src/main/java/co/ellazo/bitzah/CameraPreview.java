/*
 * Opens a hardware camera behind a SurfaceView, fits the view and the camera's preview and picture
 * sizes to the surface's aspect ratio, and feeds every preview frame through a RenderRunner with
 * the current filter name. The constructor opens the camera, surfaceCreated attaches the surface,
 * surfaceChanged stops, configures and restarts the preview, and surfaceDestroyed or stop releases
 * it, after which the size and callback methods do nothing. onDraw redraws continuously, painting
 * the rendered bitmap in a centred 4:3 box with a fading filter label and a shots-left counter,
 * and in burst mode hands frames to the activity's doCapture. onTouchEvent shares the shutter and
 * press state with onDraw: a tap captures one frame, a wide horizontal swipe changes the
 * activity's spec, and a press held past a second starts the burst.
 */
package co.ellazo.bitzah;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi") public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	
	// Debugging Configuration
	private static boolean DEBUGGING = true;
	private static final String LOG_TAG = "BitzahPreview";
	
	// Camera Configuration Strings
	private static final String CAMERA_PARAM_ORIENTATION = "orientation";
	private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
	private static final String CAMERA_PARAM_PORTRAIT = "portrait";
	
	/**
	 * In adjustSurfaceLayoutSize, FitToParent scales by the smaller of the width and height
	 * factors and NoBlank by the larger.
	 */
	public enum LayoutMode {
		FitToParent, // Scale to try to fit the parent while maintaining aspect ratio, possibly leaving bands of parent exposed
		NoBlank      // Scale to try to fill the parent completely while maintaining aspect ratio, possibly cropping preview
	}
	
	// Timing constants
	private final static int BURST_MODE_MS = 1000;
	
	/**
	 * Set on each ACTION_DOWN and reset to 0 by activateBurstMode; onDraw and onTouchEvent compare
	 * the time since then with BURST_MODE_MS.
	 */
	private long shutterDownSince;
	/**
	 * Time of the last burst capture in onDraw, used to space burst captures at least 250 ms
	 * apart.
	 */
	private long lastCaptureTime;
	
	// Reference to parent activity
	protected BitzahActivity mActivity = null;
	
	// SurfaceHolder
	private SurfaceHolder mHolder;
	
	// Camera and Camera Parameters
	protected Camera mCamera;
	/**
	 * Fetched once in the constructor; doSurfaceChanged reads a fresh copy into a local of the
	 * same name instead.
	 */
	private Camera.Parameters cameraParams;
	private int mCameraId;
	private boolean canRGB565;
	
	// Preview Size and Theoretical Picture Size (if succesful in applying it)
	protected Camera.Size mPreviewSize;
	protected Camera.Size mPictureSize;
	
	// Size Lists
	protected List<Camera.Size> mPreviewSizeList;
	/**
	 * Read once in the constructor and never refreshed, unlike the preview list, which
	 * determinePreviewSize reloads and a failed start shrinks.
	 */
	protected List<Camera.Size> mPictureSizeList;
	
	// Size Mode Options - these are our own constants
	private LayoutMode mLayoutMode;
	
	// SurfaceView Configuration
	private int mSurfaceChangedCallDepth = 0;
	/**
	 * A negative value means no centre was given, so adjustSurfaceLayoutSize changes only width
	 * and height and leaves the margins as they are.
	 */
	private int mCenterPosX = -1;
	private int mCenterPosY;
	
	// View Configuration
	protected boolean mSurfaceConfiguring = false;
	
	/**
	 * Preview size read from the camera parameters in onPreviewFrame and sent alongside
	 * cameraFrame to doCapture.
	 */
	private int lastPreviewWidth, lastPreviewHeight;
	private Paint paint;
	/**
	 * Latest frame from onPreviewFrame; while it is null, onDraw skips the bitmap and burst logic
	 * and draws only the label and counter.
	 */
	private byte[] cameraFrame;
	private byte[] burstFrame;
	private float pressStartX;
	private float pressStartY;
	private float pressEndX;
	private float pressEndY;
	private boolean shutterDown;
	/**
	 * A press whose start and end points are less than this many pixels apart counts as a tap.
	 */
	private double canvasPressMax = 50.0;
	/**
	 * Minimum horizontal travel for a swipe; onDraw overwrites the starting 320 with a third of
	 * the canvas width.
	 */
	private double canvasSwipeMin = 320.0;
	/**
	 * True from ACTION_DOWN to ACTION_UP; when the last ping-pong shot comes while still pressed,
	 * onDraw extends the burst to LOOP_SHOT_COUNT instead of stopping.
	 */
	private boolean screenPressed = false;
	/**
	 * Set only by activateBurstMode and cleared only in the constructor, so once set it keeps the
	 * burst test in onDraw true for the life of this view.
	 */
	private boolean forcedBurstMode = false;
	private Typeface typeface;
	/**
	 * Static, so shared by every instance; the filter label is drawn while the clock is before
	 * this time.
	 */
	private static long labelExpiry = 0;
	/**
	 * The label stays fully opaque for solidMS, then fades over labelMS: 1250 ms before expiry the
	 * alpha is 1250 / 2500 * 255, rounded to 128, and any ratio above one is clamped to 255.
	 */
	private final static int labelMS = 2500;
	private final static int solidMS = 1000;
	
	String filter = "C64";
	
	/**
	 * Called from doSurfaceChanged only after startPreview returns without an exception.
	 */
	public interface PreviewReadyCallback {
		public void onPreviewReady();
	}
	PreviewReadyCallback mPreviewReadyCallback = null;
	
	
    /**
     * Opens the camera at once, so it must be free; the requested id is kept only when the device
     * has more cameras than that index, else camera 0 is used, e.g. id 1 on a two-camera device
     * stays 1 while id 2 falls back to 0.
     */
    public CameraPreview(BitzahActivity context, int initialCameraId, LayoutMode layoutMode, String filter) {
        super(context);
        
        Resources res = getResources();
        typeface = Typeface.createFromAsset(res.getAssets(), "fonts/atarcc.ttf");
        paint = new Paint();
        paint.setTypeface(typeface);
        
        this.filter = filter;
        
        // SurfaceView skips onDraw by default; clearing willNotDraw lets the bitmap, label and
        // counter drawing run.
        setWillNotDraw(false);
        
        mActivity = context;
        mLayoutMode = layoutMode;
        
        // Capture the holder
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Push buffers are needed for camera preview on old platform versions; newer ones set the
        // type themselves and ignore this call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // See if SDK contains the Camera.getNumberOfCameras API and handle the multiple camera scenario
        if(android.os.Build.VERSION.SDK_INT>=9) {
             if(Camera.getNumberOfCameras()>initialCameraId) {
                  mCameraId = initialCameraId;
             }
             else {
                  mCameraId = 0; // Default to first camera if there is no device at the expected location
             }
        }
        else {
             mCameraId = 0;
        }
        
        // Open the camera
        if(android.os.Build.VERSION.SDK_INT>=9) {
             // Registering here lets frames reach onPreviewFrame; surfaceCreated and
             // doSurfaceChanged register again.
             mCamera = Camera.open(mCameraId);
             mCamera.setPreviewCallback(this);
        }
        else {
             mCamera = Camera.open();
             mCamera.setPreviewCallback(this);
        }
        
        
        // Request the supported camera parameters
        cameraParams = mCamera.getParameters();
        
        // Now capture lists of the various supported sizes 
        mPreviewSizeList = cameraParams.getSupportedPreviewSizes();
        mPictureSizeList = cameraParams.getSupportedPictureSizes();
        
        // Shows the filter name for 3500 ms after construction: 1000 ms solid, then 2500 ms
        // fading.
        labelExpiry = System.currentTimeMillis() + solidMS + labelMS;
        forcedBurstMode = false;
    }

    /**
     * Attaches the surface to the camera; on failure the camera is released and nulled, so
     * surfaceChanged and stop then do nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
        	mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
        }
        catch(Exception e) {
             Log.w(LOG_TAG, "Failed to set preview display: " + e.getMessage());
             Toast.makeText(mActivity, "Can't start preview", Toast.LENGTH_LONG).show();
             mCamera.release();
             mCamera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
    	// surfaceCreated releases the camera when it cannot be given the display.
    	if (mCamera == null) {
    		return;
    	}
    	
    	// The retry after a failed start calls back in from inside doSurfaceChanged, so a depth
    	// above 1 marks a retry and depth 1 the outermost call.
    	mSurfaceChangedCallDepth++;
    	doSurfaceChanged(width, height);
    	mSurfaceChangedCallDepth--;
    	
    }
    
    /**
     * A first pass chooses sizes and may resize the view; if it does at the outermost depth, it
     * returns with the preview stopped and mSurfaceConfiguring left true, so the surfaceChanged
     * caused by the relayout skips sizing and goes straight to configuring and starting.
     */
    private void doSurfaceChanged(int width, int height) {
    	
         // Now we need to stop the preview before we can proceed
         mCamera.stopPreview();
         
         // Now configure camera parameters
         Camera.Parameters cameraParams = mCamera.getParameters();
         boolean portrait = isPortrait();
         
         if (!mSurfaceConfiguring) {
         
	         // Sizes are chosen from the surface's width and height, swapped for the camera in
	         // portrait.
	         Camera.Size previewSize = determinePreviewSize(portrait, width, height);
	         Camera.Size pictureSize = determinePictureSize(previewSize);
	         if (DEBUGGING) Log.v(LOG_TAG, "Desired Preview Size - w: " + width + ", h: " + height);
	         mPreviewSize = previewSize;
	         mPictureSize = pictureSize;
	         
	         // Need to make sure in some cases the preview aspect ratio matches the
	         // layout ratio. This should not really be necessary in most cases.
	         // NOTE: If we decided to resize after configuring the parameters, the
	         // subsequent configuration should be entirely unnecessary anyway
	         mSurfaceConfiguring = adjustSurfaceLayoutSize(previewSize, portrait, width, height);
	         // During a retry the depth is above 1, so a layout change does not stop it from
	         // configuring and starting at once.
	         if (mSurfaceConfiguring && (mSurfaceChangedCallDepth <= 1)) {
	        	 return;
	         }
         
         }
         
         // Fills the parameters from mPreviewSize and mPictureSize, chosen in this pass or the
         // earlier one that started the relayout.
         configureCameraParameters(cameraParams, portrait);
         mSurfaceConfiguring = false;
         
         try {
              mCamera.setPreviewCallback(this);
              mCamera.startPreview();
         }
         catch(Exception e) {
            Log.w(LOG_TAG, "Failed to start preview: " + e.getMessage());
        	// Remove failed size
            mPreviewSizeList.remove(mPreviewSize);
            mPreviewSize = null;
            // Try to find an alternative size
        	if (mPreviewSizeList.size() > 0) { // prevent infinite loop
        		surfaceChanged(null, 0, width, height);
        	}
        	else {
                Toast.makeText(mActivity, "Can't start preview", Toast.LENGTH_LONG).show();
                Log.w(LOG_TAG, "Gave up starting preview");
        	}
        	// The retry has told of a preview that started; a failed one is not ready.
        	return;
        }
        
        // Preview should now be ready
        if (null != mPreviewReadyCallback) {
        	mPreviewReadyCallback.onPreviewReady();
        }
    }
    
    /**
     * Returns the supported size whose width-to-height ratio is nearest the requested one, first
     * listed on ties and null for an empty list; the size itself is not weighed. Example: a
     * portrait 1080 by 1920 surface asks for 1920 by 1080, ratio 1.78, so 1280 by 720 (1.78) beats
     * 640 by 480 (1.33).
     */
    protected Camera.Size determinePreviewSize(boolean portrait, int reqWidth, int reqHeight) {
        // Meaning of width and height is switched for preview when portrait,
        // while it is the same as user's view for surface and metrics.
        // That is, width must always be larger than height for setPreviewSize.
    	int reqPreviewWidth; // requested width in terms of camera hardware
    	int reqPreviewHeight; // requested height in terms of camera hardware
    	// Preview sizes are given landscape, so in portrait the surface's height is the camera's
    	// width.
    	if (portrait) {
    		reqPreviewWidth = reqHeight;
    		reqPreviewHeight = reqWidth;
    	}
    	else {
    		reqPreviewWidth = reqWidth;
    		reqPreviewHeight = reqHeight;
    	}
    	
    	// Camera Parameters change
    	// Reacquire all the supported sizes then, but not on a retry after a failed start: its list
    	// has the failed size removed
    	if (mSurfaceChangedCallDepth <= 1) {
    		mPreviewSizeList = mCamera.getParameters().getSupportedPreviewSizes();
    	}
    	
        if (DEBUGGING) {
	        Log.v(LOG_TAG, "Listing all supported preview sizes");
	        for (Camera.Size size : mPreviewSizeList) {
	            Log.v(LOG_TAG, "  w: " + size.width + ", h: " + size.height);
	        }
	        Log.v(LOG_TAG, "Listing all supported picture sizes");
	        for(Camera.Size size : mPictureSizeList){
	            Log.v(LOG_TAG, "  w: " + size.width + ", h: " + size.height);
	        }
        }
    	
    	float reqRatio = ((float) reqPreviewWidth) / reqPreviewHeight;
        float deltaRatioMin = Float.MAX_VALUE;
        Camera.Size retSize = null;
        for (Camera.Size size : mPreviewSizeList) {
            float curRatio = ((float)size.width) / size.height;
            float deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        return retSize;
    }
    
    /**
     * Prefers a picture size equal to the preview size, then the nearest ratio, first listed on
     * ties; e.g. a 1280 by 720 preview with only 2592 by 1944 (1.33) and 1920 by 1080 (1.78)
     * offered gets 1920 by 1080.
     */
    protected Camera.Size determinePictureSize(Camera.Size previewSize) {
        Camera.Size retSize = null;
        for (Camera.Size size : mPictureSizeList) {
            if (size.equals(previewSize)) {
                return size;
            }
        }

        if (DEBUGGING) {
        	Log.v(LOG_TAG, "Same picture size not found.");
        }
        
        // if the preview size is not supported as a picture size
        float reqRatio = ((float) previewSize.width) / previewSize.height;
        float curRatio, deltaRatio;
        float deltaRatioMin = Float.MAX_VALUE;
        for (Camera.Size size : mPictureSizeList) {
            curRatio = ((float) size.width) / size.height;
            deltaRatio = Math.abs(reqRatio - curRatio);
            if (deltaRatio < deltaRatioMin) {
                deltaRatioMin = deltaRatio;
                retSize = size;
            }
        }

        return retSize;
    }
    
    /**
     * Scales the preview's shape, swapped in portrait, into the available space and applies it as
     * layout params; returns true only when that differs from the current size, since the relayout
     * brings another surfaceChanged. Example: 640 by 480 in portrait is 480 wide and 640 high; in
     * 1080 by 1920 space factW is 2.25 and factH 3.0, so FitToParent gives 1080 by 1440 and
     * NoBlank 1440 by 1920.
     */
    protected boolean adjustSurfaceLayoutSize(Camera.Size previewSize, boolean portrait, int availableWidth, int availableHeight) {
    	float tmpLayoutHeight, tmpLayoutWidth;
    	if (portrait) {
    		tmpLayoutHeight = previewSize.width;
    		tmpLayoutWidth = previewSize.height;
    	}
    	else {
    		tmpLayoutHeight = previewSize.height;
    		tmpLayoutWidth = previewSize.width;
    	}
        
        float factH, factW, fact;
        factH = availableHeight / tmpLayoutHeight;
        factW = availableWidth / tmpLayoutWidth;
        if (mLayoutMode == LayoutMode.FitToParent) {
            // Select smaller factor, because the surface cannot be set to the size larger than display metrics.
            if (factH < factW) {
                fact = factH;
            }
            else {
                fact = factW;
            }
        }
        else {
            if (factH < factW) {
                fact = factW;
            }
            else {
                fact = factH;
            }
        }

        // The cast requires RelativeLayout params; any other layout type throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
        
        // The int cast truncates, so a fractional size is rounded down.
        int layoutHeight = (int) (tmpLayoutHeight * fact);
        int layoutWidth = (int) (tmpLayoutWidth * fact);

        if (DEBUGGING) {
            Log.v(LOG_TAG, "Preview Layout Size - w: " + layoutWidth + ", h: " + layoutHeight);
            Log.v(LOG_TAG, "Scale factor: " + fact);
        }
        
        boolean layoutChanged;
        if ((layoutWidth != this.getWidth()) || (layoutHeight != this.getHeight())) {
            layoutParams.height = layoutHeight;
            layoutParams.width = layoutWidth;
            
            if (mCenterPosX >= 0) {
                // Keeps the view centred on the point from setCenterPosition: centre 540, 960 with
                // a 1080 by 1440 layout gives top 240 and left 0.
                layoutParams.topMargin = mCenterPosY - (layoutHeight / 2);
                layoutParams.leftMargin = mCenterPosX - (layoutWidth / 2);
            }

            this.setLayoutParams(layoutParams); // this will trigger another surfaceChanged invocation.
            
            layoutChanged = true;
        }
        else {
        	layoutChanged = false;
        }
    	
        return layoutChanged;
    }
    
    /**
     * Only affects layouts computed afterwards, on the next surfaceChanged.
     */
    public void setCenterPosition(int x, int y) {
        mCenterPosX = x;
        mCenterPosY = y;
    }
    
    /**
     * Sets the orientation, then preview and picture sizes taken from the fields, and applies
     * them, so mPreviewSize and mPictureSize must be non-null.
     */
    @SuppressWarnings("deprecation") protected void configureCameraParameters(Camera.Parameters cameraParams, boolean portrait) {
    	
         if (android.os.Build.VERSION.SDK_INT<8) {
         	
         	if (portrait) {
              cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_PORTRAIT);
	         }
	         else {
	              cameraParams.set(CAMERA_PARAM_ORIENTATION, CAMERA_PARAM_LANDSCAPE);
	         }
         	
         }
         else {
        	  
         	Display d = mActivity.getWindowManager().getDefaultDisplay();
         	int angle = 0;
         	
         	// getRotation returns the Surface constants 0 to 3 for 0, 90, 180 and 270 degrees;
         	// each maps to a preview rotation here, and any other value falls back to 90 as for
         	// rotation 0.
         	switch (d.getRotation()) {
         	  case 0:
         		  angle = 90;
         		  break;
         	  case 1:
         		  angle = 0;
         		  break;
         	  case 2:
         		  angle = 270;
         		  break;
         	  case 3:
         		  angle = 180;
         		  break;
         	  default:
         		  angle = 90;
         		  break;
         	}
         	
         	Log.v(LOG_TAG, "angle: " + angle);
         	
         	mCamera.setDisplayOrientation(angle); 
        	
         }
         cameraParams.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
         cameraParams.setPictureSize(mPictureSize.width, mPictureSize.height);
         
        
         if (DEBUGGING) {
              Log.v(LOG_TAG, "Preview Actual Size - w: " + mPreviewSize.width + ", h: " + mPreviewSize.height);
              Log.v(LOG_TAG, "Picture Actual Size - w: " + mPictureSize.width + ", h: " + mPictureSize.height);
         }
         
         cameraParams.getSupportedPreviewFormats();
         
         mCamera.setParameters(cameraParams);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// make sure to clean up properly
    	this.stop();
    }
    
    /**
     * Does nothing once the camera is released; clearing the callback before release stops
     * onPreviewFrame. onDraw and onTouchEvent call it when the last shot is due, which ends the
     * preview for good, since only the constructor opens a camera.
     */
    public void stop() {
         if (mCamera != null) {
              mCamera.stopPreview();
              mCamera.setPreviewCallback(null);
              mCamera.release();
              mCamera = null;
         }
    }
    
    /**
     * Goes by the configuration's orientation, not the display rotation that
     * configureCameraParameters reads.
     */
    public boolean isPortrait() {
        return (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }
    
    /**
     * Both are no-ops after stop; the camera keeps one preview callback, so setting another takes
     * frames away from onPreviewFrame until this view registers itself again.
     */
    public void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (null != mCamera) {
            mCamera.setOneShotPreviewCallback(callback);
        }
    }
    
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (null != mCamera) {
            mCamera.setPreviewCallback(callback);
        }
    }
    
    public Camera.Size getPreviewSize(){
        return mPreviewSize;
    }
    
    public void setOnPreviewReady(PreviewReadyCallback cb) {
        mPreviewReadyCallback = cb;
    }
    
	/**
	 * Only read by onDraw, which scales it into the 4:3 box and skips all bitmap and burst work
	 * while it is null.
	 */
	Bitmap bmp;
			
	/**
	 * Ends with invalidate, so it redraws continuously rather than once per frame; burst capture,
	 * the fading label and the counter all ride on that loop.
	 */
	@SuppressLint("NewApi") @Override public void onDraw(Canvas canvas) {
				
		if (cameraFrame != null && cameraFrame.length > 0) {
	
			if (bmp == null) {
		    	// Returns before the label and counter, so neither shows until the bitmap exists.
		    	Log.e(LOG_TAG, "YUV converted bitmap is NULL -- something is wrong here...");	
		    	invalidate();
		    	return;
		    }
		    
			Log.i("CameraPreview", "Force burst mode = " + forcedBurstMode);
		    
			// Burst runs when forced or when the shutter has been down over 1000 ms: pressed at t,
			// a draw at t + 1200 with no early release captures.
			if ((forcedBurstMode || (shutterDown && (System.currentTimeMillis() - shutterDownSince) > BURST_MODE_MS))) {		
				
				// Captures are spaced at least 250 ms apart, so a burst takes at most about four
				// shots a second.
				if ((System.currentTimeMillis() - lastCaptureTime) > 250) {
					lastCaptureTime = System.currentTimeMillis();
			    	
					// A count of 1 marks a burst not yet started; it becomes PINGPONG_SHOT_COUNT
					// with a beep.
					if (mActivity.shotsToTake == 1) {
						mActivity.playBeep("sounds/bitzah-gif.mp3");
						mActivity.shotsToTake = BitzahActivity.PINGPONG_SHOT_COUNT;	
					}
			    	
					int shotsLeft = (mActivity.shotsToTake - mActivity.shots.size());
					
			    	// With one shot or fewer left, a press still held on the ping-pong count
			    	// lengthens it to LOOP_SHOT_COUNT; otherwise the camera stops, but the capture
			    	// below still takes this frame, e.g. 10 to take with 9 taken leaves 1, so the
			    	// tenth is captured as the camera stops.
			    	if (shotsLeft <= 1) { 
			    		if (screenPressed && mActivity.shotsToTake == BitzahActivity.PINGPONG_SHOT_COUNT) {
			    			mActivity.shotsToTake = BitzahActivity.LOOP_SHOT_COUNT;
			    			mActivity.playBeep("sounds/bitzah-gif.mp3");
			    		} else
			    			stop();
					}
			    	
			    	mActivity.doCapture(filter, cameraFrame, lastPreviewWidth, lastPreviewHeight);
				}
				 
			}
		    
		    // The whole bitmap is scaled into a 4:3 box as high as the canvas and centred across
		    // it: a 1920 by 1080 canvas gives width 1440 and offset 240; a narrower canvas gives a
		    // negative offset that crops the sides.
		    Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());

		    // destination rectangle
		    float ratio = 4.0f / 3.0f;
		    int h = canvas.getHeight();
		    int w = Math.round(h * ratio);
		    int xo = (canvas.getWidth() - w) / 2;
		    
		    Rect dest = new Rect(xo, 0, xo + w - 1, canvas.getHeight());
	    
		    // draw background
		    canvas.drawARGB(255, 0, 0, 0);
		    paint.setARGB(255, 0, 0, 0);
		    canvas.drawBitmap(bmp, src, dest, paint);
		    
	    }
		
		long now = System.currentTimeMillis();
		
        if (now < labelExpiry) {
        	int alpha = Math.round(((float)(labelExpiry - now) / (float)labelMS) * 255.0f);
        	if (alpha > 255)
        		alpha = 255;
        	String label = filter;
            Rect bounds = new Rect();
            
            paint.setTextSize(32);
            
            paint.getTextBounds(label, 0, label.length(), bounds);
            paint.setARGB(alpha, 0, 0, 0);
            
            // Drawn twice, black and then white 3 pixels up and left, for a drop shadow; it is
            // centred by the text bounds and sits one line below the top.
            canvas.drawText(label, ((canvas.getWidth() - bounds.right) / 2), paint.getFontSpacing(), paint);
            
            paint.setARGB(alpha, 255, 255, 255);
            canvas.drawText(label, ((canvas.getWidth() - bounds.right) / 2) - 3, paint.getFontSpacing() - 3, paint);
        }
		
		// The counter shows only once a multi-shot count is set, in yellow at the top left.
		if (mActivity.shotsToTake > 1) {
			
			int shotsLeft = (mActivity.shotsToTake - mActivity.shots.size());
			String label = Integer.toString(shotsLeft);
			
            Rect bounds = new Rect();
            
            paint.setTextSize(32);
            
            paint.getTextBounds(label, 0, label.length(), bounds);
            paint.setARGB(255, 255, 255, 0);
            
            canvas.drawText(label, 0, paint.getFontSpacing(), paint);
			
		}
				
		invalidate();
		
		// Integer division, so a 1000-pixel canvas gives 333; the swipe threshold follows the last
		// drawn width.
		canvasSwipeMin = canvas.getWidth() / 3;
		
	}
	
					
    	/**
    	 * Zeroing shutterDownSince makes the held-time test pass too, and as forcedBurstMode is
    	 * only cleared in the constructor, the burst stays on.
    	 */
    	public void activateBurstMode() {
    		shutterDownSince = 0;
       		shutterDown = true;
            forcedBurstMode = true;
    	}
    	
    	/**
    	 * Runs for each preview frame; it reads the current preview size from the camera
    	 * parameters and calls the renderer's run() directly, so rendering happens on this
    	 * callback's thread.
    	 */
    	public void onPreviewFrame(byte[] data, Camera camera) {
    		    		
    	    Log.i(LOG_TAG, "Oink goes the pig");
    
    		Camera.Parameters parameters = camera.getParameters();
    		parameters.getPreviewFormat();
    		
    		lastPreviewWidth = parameters.getPreviewSize().width;
    		lastPreviewHeight = parameters.getPreviewSize().height;
			
			cameraFrame = data;
	    	RenderRunner r = new RenderRunner(this, cameraFrame, lastPreviewWidth, lastPreviewHeight, this.filter);
			
			r.run();
			
    	}
    	
    	
    	/**
    	 * A press is judged on release: within 1000 ms, travel under canvasPressMax captures one
    	 * frame and horizontal travel of at least canvasSwipeMin changes the spec; releasing a
    	 * longer press leaves shutterDown set, so the burst carries on and only screenPressed
    	 * clears.
    	 */
    	@Override public boolean onTouchEvent(MotionEvent event) {
    	   	    	    
    	    float touched_x = event.getX();
    	    float touched_y = event.getY();
    	    
    	    int action = event.getAction();
    	    
    	    Log.d("BitzahSurface", "MotionEvent with id = " + action);
    	    
    	    if (action == MotionEvent.ACTION_DOWN) {
    		    pressStartX = touched_x;
    		    pressStartY = touched_y;
    		    shutterDown = true;
    		    screenPressed = true;
    		    shutterDownSince = System.currentTimeMillis();
    		    
    		    Log.d("BitzahSurface", "Down at " + touched_x + ", " + touched_y);
    	    }
    	    
    	    if (action == MotionEvent.ACTION_UP) {
    	    	screenPressed = false;
    	    }
    	    
    	    if (action == MotionEvent.ACTION_UP && (System.currentTimeMillis() - shutterDownSince) <= BURST_MODE_MS) {
    	
    	    	shutterDown = false;
    	    	pressEndX = touched_x;
    	    	pressEndY = touched_y;
    	    	    	
    	    	Log.d("BitzahSurface", "Down at " + touched_x + ", " + touched_y);
    	 	    
    	    	double dx = pressEndX - pressStartX;
    	    	double dy = pressEndY - pressStartY;
    	    	
    	    	double dist = Math.sqrt((dx*dx)+(dy*dy));
    	    	
    	    	Log.d("BitzahSurface", "Distance between start and end touch " + Math.round(dist));
    	    	    
    	    	// moved less than canvasPressMax aka was a single touch / click event
    	    	if (dist < this.canvasPressMax) {
	    	    	if ((mActivity.shotsToTake - mActivity.shots.size()) <= 1) {
	            		stop();
	            	}
	    	    	
	    	    	mActivity.doCapture(filter, cameraFrame, lastPreviewWidth, lastPreviewHeight);
    	    	} else if (Math.abs(dx) >= this.canvasSwipeMin) { 
        	    	if (dx < 0) {
        	    		Log.d("BitzahSurface", "swipe LEFT ");
        	    		mActivity.decSpec();	
            	    	// Restarting the timer shows the filter label again for the full 3500 ms.
            	    	labelExpiry = System.currentTimeMillis() + solidMS + labelMS;
        	    	}
        	    	else {
        	    		Log.d("BitzahSurface", "swipe RIGHT ");
        	    		mActivity.incSpec();
            	    	labelExpiry = System.currentTimeMillis() + solidMS + labelMS;
         	    	} 
    	    	}
    	    } 
    	    
			// Consuming every event keeps the later moves and the release coming to this view.
			return true;   	   		
    	}
	
	
}
