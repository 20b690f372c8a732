/*
 * Shows the current bitmap on a SurfaceView from a background thread and turns touches into taps
 * and horizontal swipes for the owning activity. onResumeMySurfaceView starts the thread that
 * executes run. onPauseMySurfaceView clears the volatile running flag and joins that thread, so
 * the two calls must come in pairs. About every 50 ms, run paints the frame at a 4:3 width without
 * filtering and overlays the activity's spec name, fading it from the last setBitmap call. The tap
 * and swipe thresholds used by onTouchEvent are recomputed from the canvas width on each drawn
 * frame, so they stay 0 until the first frame is drawn.
 */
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

public class IntentBitzahSurface extends SurfaceView implements Runnable {

	private Bitmap bitmap = null;
	private volatile boolean running = false;

	private Context mContext;
	private IntentLaunchActivity mActivity;

	/**
	 * Kept true, so every frame uses a 4:3 width instead of the bitmap's own ratio.
	 */
	private static boolean force43aspect = true;

	private static boolean debug = false;
	/**
	 * The label stays fully opaque for solidMS, then fades to clear over labelMS.
	 */
	private static final int solidMS = 1000, labelMS = 2500;

	private SurfaceHolder surfaceHolder;
	private Thread thread = null;

	private int canvasHeight;
	private int canvasWidth;
	private int canvasSwipeMin;
	private double canvasPressMax;

	/**
	 * Static, so one fade deadline is shared by every instance of this surface.
	 */
	private static long labelExpiry = 0;
	private float pressStartX, pressStartY, pressEndX, pressEndY;

	private Typeface typeface;
    private Paint paint = new Paint();

	public IntentBitzahSurface(Context context, IntentLaunchActivity activity) {
		super(context);
		
		mContext = context;

		mActivity = activity;

		surfaceHolder = getHolder();

	    Resources res = getResources();
	    
	    this.typeface = Typeface.createFromAsset(res.getAssets(), "fonts/atarcc.ttf");
	    paint.setTypeface(typeface);

	}

	@Override
	public void run() {
		while (running) {
			if (surfaceHolder.getSurface().isValid()) {
				Canvas canvas = surfaceHolder.lockCanvas();
				// The surface can still go between the check and the lock.
				if (canvas == null) {
					continue;
				}

				canvasWidth = canvas.getWidth();
				canvasHeight = canvas.getHeight();
				// On a canvas 1080 pixels wide, a swipe needs 270 pixels of horizontal travel, and
				// a tap must move less than 108.
				canvasSwipeMin = canvasWidth / 4;
				canvasPressMax = canvasWidth / 10; // for determining click

				if (debug)
					canvas.drawARGB(255, 255, 0, 0);
				else
					canvas.drawARGB(255, 0, 0, 0);

				if (bitmap != null) {

					BitmapDrawable drawable = new BitmapDrawable(getResources(),
							bitmap);

					float wh_ratio = (float) bitmap.getWidth()
							/ bitmap.getHeight();

					if (force43aspect)
						wh_ratio = 4.0f / 3.0f;

					int h = canvas.getHeight();
					int w = Math.round(h * wh_ratio);

					// On a 1920x1080 canvas, w = round(1080 * 4/3) = 1440, so the image spans x
					// 240 to 1680 at full height. A canvas narrower than w gives a negative x1,
					// and the sides are cut off.
					int x1 = (canvas.getWidth() - w) / 2;
					int y1 = 0;
					int x2 = x1 + w;
					int y2 = h;

					drawable.setBounds(x1, y1, x2, y2);
					
					  // With filtering off, scaled pixels are copied without blending into their
					  // neighbors.
					  drawable.setAntiAlias(false);
					  drawable.setFilterBitmap(false);

					drawable.draw(canvas);
					
					
					
					long now = System.currentTimeMillis();

					// fade the spec label out over labelMS
					if (now < labelExpiry) {
						// During the first solidMS the time left exceeds labelMS, so alpha comes
						// out above 255 and is capped. At 2000 ms after setBitmap, 1500 ms remain,
						// giving 1500 / 2500 * 255 = 153.
						int alpha = Math.round((float) (labelExpiry - now)
								/ (float) labelMS * 255f);
						if (alpha > 255)
							alpha = 255;

						String label = IntentLaunchActivity.specName;
						
						Rect r = new Rect();
						paint.setTextSize(32);
						paint.getTextBounds(label, 0, label.length(), r);
						
	                    // A black copy is drawn first and a white copy 3 pixels up and to the
	                    // left, which gives the text a shadow.
	                    paint.setARGB(alpha, 0, 0, 0);
	                    canvas.drawText(label, (canvasWidth- r.right)/2, paint.getFontSpacing(), paint);

	                    paint.setARGB(alpha, 255, 255, 255);
	                    canvas.drawText(label, (canvasWidth-r.right)/2-3, paint.getFontSpacing()-3, paint);
						
					}
					
				}
				surfaceHolder.unlockCanvasAndPost(canvas);

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final float touched_x = e.getX();
		final float touched_y = e.getY();

		final int action = e.getAction();
		Log.d("BitzahSurface", "MotionEvent with id = " + action);

		if (action == MotionEvent.ACTION_DOWN) {
			pressStartX = touched_x;
			pressStartY = touched_y;
			Log.d("BitzahSurface", "Down at " + touched_x + ", " + touched_y);
		}

		if (action == MotionEvent.ACTION_UP) {
			pressEndX = touched_x;
			pressEndY = touched_y;
			Log.d("BitzahSurface", "Up at " + touched_x + ", " + touched_y);

			double dx = pressEndX - pressStartX;
			double dy = pressEndY - pressStartY;

			double dist = Math.sqrt(dx*dx + dy*dy);

			Log.d("BitzahSurface",
					"Distance between start and end touch "
							+ (Math.round(dist)));

			// A release closer than canvasPressMax to the press counts as a tap, before any swipe
			// check.
			if (dist < canvasPressMax) {

				mActivity.tapSelectImage(this);
			    
			}
			else
			{
			  // Moves that fall between the tap and swipe thresholds, or that are mostly vertical,
			  // do nothing. A leftward dx calls decSpec; any other qualifying move calls incSpec.
			  if (Math.abs(dx) >= canvasSwipeMin) {

				if (dx < 0) {
					Log.d("BitzahSurface", "swipe LEFT ");
					if (mActivity != null)
						mActivity.decSpec();
				} else {
					Log.d("BitzahSurface", "swipe RIGHT ");
					if (mActivity != null)
						mActivity.incSpec();

				}

			  }
				

			}
			

		}


		// Returning true keeps the gesture's later events, including ACTION_UP, coming to this
		// view.
		return true;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * The render loop picks up the new bitmap on its next pass, within about 50 ms, and the label
	 * restarts at full opacity.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;

		// Set up expiry, used to manage the label fade
		labelExpiry = System.currentTimeMillis() + solidMS + labelMS;

	}

	public void onResumeMySurfaceView() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void onPauseMySurfaceView() {
		boolean retry = true;
		running = false;
		// Retries the join after an interrupt, so this returns only once the render thread has
		// ended.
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
