package co.ellazo.bitzah;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Renders the current bitmap on its own thread, about every 50 ms, and turns taps and horizontal
 * swipes into calls on the activity. Start and stop the thread only through onResumeMySurfaceView
 * and onPauseMySurfaceView.
 */
public class BitzahSurface extends SurfaceView implements Runnable {
	
	private static boolean force43aspect = true;
	private static boolean debug = false;
	private static long labelExpiry = 0;
	private static final int labelMS = 2500;
	private static final int solidMS = 1000;
	
	private SurfaceHolder surfaceHolder;
	private Context mContext;
	private MainActivity mActivity;
	private Bitmap bitmap = null;
	private volatile boolean running = false;
	private Thread thread = null;
	private boolean renderNextFrame;
	private long lastRefreshTime;
	private Typeface typeface;
	private int canvasWidth;
	private int canvasHeight;
	private Paint paint = new Paint();
	private int canvasSwipeMin;
	private double canvasPressMax;
	private float pressStartX;
	private float pressStartY;
	private float pressEndX;
	private float pressEndY;

	public BitzahSurface(Context context, MainActivity activity) {
		super(context);
		mContext = context;
		mActivity = activity;
        surfaceHolder = this.getHolder();
		Resources res = getResources();
    	typeface = Typeface.createFromAsset(res.getAssets(), "fonts/atarcc.ttf");
    	paint.setTypeface(typeface);
	}

	@Override
	public void run() {

		lastRefreshTime = 0;
		
		while (running) {
					
			if(renderNextFrame){
				//carry out the pending save / open / share action
				if(mActivity.renderAction.equals("SAVE")){
					mActivity.saveImage();
				} else if(mActivity.renderAction.equals("OPEN")){
					mActivity.saveAndOpenGallery();
				} else if(mActivity.renderAction.equals("SHARE")){
					mActivity.saveAndShare();
				}	
				// Clearing the action stops it from running again and removes the "saving..."
				// label.
				mActivity.renderAction = "";
				renderNextFrame = false;
			}
			// The surface may not exist yet or may already be destroyed. Skipping the lock in that
			// case avoids a failed lockCanvas.
			if (surfaceHolder.getSurface().isValid()) {
				Canvas canvas = surfaceHolder.lockCanvas();
				// The surface can still go between the check and the lock.
				if (canvas == null) {
					continue;
				}
					
				// Frames flip on wall-clock time rather than once per loop, so the flip rate does
				// not depend on how long saving or drawing takes.
				if((System.currentTimeMillis() - lastRefreshTime) > 250 && mActivity.eightBitzah){
					//every quarter second, flip a frame
					lastRefreshTime = System.currentTimeMillis();
					mActivity.flipFrame();
				}
				
				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
				// These thresholds are recomputed on every frame, so they are 0 until the first
				// frame is drawn. Until then an up event never counts as a tap.
				canvasSwipeMin = canvasWidth / 4;
				canvasPressMax = canvasWidth / 10;
				
				if(debug){
					//red means running in debug mode
					canvas.drawARGB(255, 255, 0, 0);
				} else {
					canvas.drawARGB(255, 0, 0, 0);
				}
				
				//draw the current image
				if(bitmap != null){
					BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
					float wh_ratio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
					float ratio43 = 1.3333333333333333333333333333333f;

					if(force43aspect){
						// The image is always stretched to 4:3 whatever the bitmap's own shape,
						// because force43aspect is true. Example: a canvas 480 high gets an image
						// 640 wide, centred horizontally.
						wh_ratio = ratio43;
					}
					int h = canvas.getHeight();
					int w = Math.round(h * wh_ratio);
					// If the image is wider than the canvas, x1 is negative and the sides are
					// cropped equally.
					int x1 = (canvas.getWidth() - w) / 2;
					int y1 = 0;
					int x2 = x1 + w;
					int y2 = h;
					drawable.setBounds(x1, y1, x2, y2);
					//tell the system we don't want any bluring or anti-alias stuff done to this
					drawable.setAntiAlias(false);
					drawable.setFilterBitmap(false);
					drawable.draw(canvas);
					
					long labeltime = System.currentTimeMillis();
					//draw a label while saving, otherwise the spec name while it is still fresh
					if(!mActivity.renderAction.equals("")) {
						String str = "saving...";
						Rect bounds = new Rect();
				    	paint.setTextSize(32);
				    	paint.getTextBounds(str, 0, str.length(), bounds);
				    	paint.setARGB(255, 0, 0, 0);					    	
				    	canvas.drawText(str, (canvasWidth - bounds.right)/2, paint.getFontSpacing(), paint);
				    	paint.setARGB(255, 255, 255, 255);
				    	// The same text is drawn twice, black then white shifted 3 px up and left,
				    	// which gives a drop shadow.
				    	canvas.drawText(str, ((canvasWidth - bounds.right)/2) - 3, paint.getFontSpacing() - 3, paint);			
					} else if(labeltime < labelExpiry){
						//fade text out.  it starts at 1000ms fully visible, then 2500ms fading out.
						//scale the remaining time to an alpha of 255-0
						int alpha = Math.round( (labelExpiry - labeltime) / (labelMS + 0.0f) * 255);
						// In the first 1000 ms the remaining time is above labelMS, so the alpha
						// goes over 255 and is clamped. This clamp produces the solid phase.
						if(alpha > 255) alpha = 255;
						String str = mActivity.specName;
						Rect bounds = new Rect();
				    	paint.setTextSize(32);
				    	paint.getTextBounds(str, 0, str.length(), bounds);
				    	paint.setARGB(alpha, 0, 0, 0);					    	
				    	canvas.drawText(str, (canvasWidth - bounds.right)/2, paint.getFontSpacing(), paint);
				    	paint.setARGB(alpha, 255, 255, 255);
				    	canvas.drawText(str, ((canvasWidth - bounds.right)/2) - 3, paint.getFontSpacing() - 3, paint);
					}
					
				}
				
					surfaceHolder.unlockCanvasAndPost(canvas);
	
					try {
						//Sleep for 50 ms between frames
						Thread.sleep(50); // Achieves up to 20 fps
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					// The action runs at the top of the next loop only after a frame showing
					// "saving..." has been posted. This lets the label reach the screen before the
					// save work starts.
					if(!mActivity.renderAction.equals("")){
						//set flag so the pending action is carried out on the next round
						renderNextFrame = true;
					} else {
						renderNextFrame = false;
					}
			}
		}
	}
	
	public void resetText(){
		//reset the 'should we display this text' label
		labelExpiry = (System.currentTimeMillis() + solidMS + labelMS);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
	    float touched_x = e.getX();
        float touched_y = e.getY();
        
        int action = e.getAction();
		Log.d("BitzahSurface", "MotionEvent with id = " + action);
        
        // Down ---- happens when they put the finger down to the screen
        if (action == MotionEvent.ACTION_DOWN)
        {
            pressStartX = touched_x;
            pressStartY = touched_y;
	        Log.d("BitzahSurface", "Down at " + touched_x + ", " + touched_y);
        }
        
        //Up -----
        if (action == MotionEvent.ACTION_UP)
        {
            pressEndX = touched_x;
            pressEndY = touched_y;
	        Log.d("BitzahSurface", "Down at " + touched_x + ", " + touched_y);
		
            double pressDiffX = (pressEndX - pressStartX);
            double pressDiffY = (pressEndY - pressStartY);
            double pressDist = Math.sqrt((pressDiffX * pressDiffX) + (pressDiffY * pressDiffY));
            Log.d("BitzahSurface", "Distance between start and end touch " + Math.round(pressDist));
            
            //user pressed the screen (didn't swipe or drag)
            if(pressDist < canvasPressMax){
            	//just a tap
            	mActivity.tapSelectImage(this);
            } else if(Math.abs(pressDiffX) >= canvasSwipeMin){
            	//swipe at least 1/4 of the screen width
            	if(pressDiffX < 0) {
            		//left
            	    Log.d("BitzahSurface", "swipe LEFT ");
            	    if(null != mActivity){
                		mActivity.decSpec();
                	}
            	} else {
            		//right
            	    Log.d("BitzahSurface", "swipe RIGHT ");
            	    if(null != mActivity){
                		mActivity.incSpec();
                	}
            	}
            }
            

        }
     
        return true;
    }

	
	public Bitmap getBitmap(){
		return bitmap;
	}
	
	public void setBitmap(Bitmap b){
		bitmap = b;
		// In eight-bit mode frames replace each other four times a second, so the label timer is
		// not restarted for them.
		if(!mActivity.eightBitzah){
			resetText();
		}
	}

	public void onResumeMySurfaceView() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Blocks until the render thread ends. An interrupt while waiting does not end the wait, and
	 * the join is retried.
	 */
	public void onPauseMySurfaceView() {
		boolean retry = true;
		running = false;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
