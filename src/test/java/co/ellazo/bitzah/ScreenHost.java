package co.ellazo.bitzah;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stands in for the device's screen under every SurfaceView: the surface is there while the view is
 * attached and laid out with a size, a locked canvas draws on a bitmap of the view's size, and the
 * frame last posted is the one the screen shows. Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ScreenHost extends ShadowSurfaceView {

	@RealObject
	private SurfaceView view;
	private final Screen screen = new Screen();

	/**
	 * The view's own code gets the fake screen through getHolder, not Robolectric's default
	 * holder.
	 */
	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return screen;
	}

	private class Screen extends FakeSurfaceHolder {
		// the screen's own surface, there while the view is on the window with a size
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				// The surface is invalid before layout, while the width or height is 0.
				return view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0;
			}
		};
		private Bitmap drawing;
		/**
		 * The render thread posts frames and the test thread reads them, so the field is volatile.
		 */
		private volatile Bitmap shown;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			// Each lock gets a new bitmap at the view's current size.
			drawing = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(drawing);
		}

		// each frame is drawn on a bitmap of its own, so the one posted stays as it was
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			shown = drawing;
		}
	}

	/** The frame the view's screen shows now, or null before the first is posted. */
	public static Bitmap shown(SurfaceView view) {
		return ((ScreenHost) Shadow.extract(view)).screen.shown;
	}

	/** The lower half of the frame shown now, below the filter's name. */
	public static Bitmap picture(SurfaceView view) {
		Bitmap frame = shown(view);
		// For an odd height the half rounds down. For example, 481 rows gives 240 rows starting at
		// row 240.
		return Bitmap.createBitmap(frame, 0, frame.getHeight() / 2, frame.getWidth(), frame.getHeight() / 2);
	}

	/** The frame the view's screen shows, once there is one. */
	public static Bitmap frame(SurfaceView view) throws InterruptedException {
		until(() -> shown(view) != null);
		return shown(view);
	}

	/** Runs the main thread until the condition holds; fails after about 10 s. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			// The sleep lets the render thread draw between runs of the main looper.
			Thread.sleep(20);
		}
		// The condition is checked once more, so running out of time fails with an assertion.
		assertTrue(condition.getAsBoolean());
	}

	/** A finger down at (fromX, 10) and up at (toX, 10); one point is a tap. */
	public static void stroke(View view, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
		// Both events carry the same time, so equal x values make a tap and different ones a
		// swipe.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
	}

	/** A tap on the shown frame, then a pick in the dialog it opens; returns the dialog's title. */
	public static String tap(SurfaceView view, int item) throws InterruptedException {
		frame(view);
		stroke(view, 100, 100);
		// The latest dialog must be the one the tap just opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		return shadowOf(dialog).getTitle().toString();
	}

}
