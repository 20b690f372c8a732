package co.ellazo.bitzah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the device's part for the camera activity: the preview surface appears, and the camera
 * delivers NV21 preview frames.
 */
public class CameraHost {

	/** The activity's camera preview surface, or null. */
	public static SurfaceView findSurface(View view) {
		// Depth first; the first SurfaceView found wins.
		if (view instanceof SurfaceView) {
			return (SurfaceView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				SurfaceView found = findSurface(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The surface appears, then gets its size, twice: the preview lays itself out again on the first.
	 */
	public static CameraPreview surfaceChanged(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		CameraPreview preview = (CameraPreview) findSurface(decor);
		// Created before any size change, in the order a real holder reports.
		preview.surfaceCreated(preview.getHolder());
		for (int i = 0; i < 2; i++) {
			// Idling the looper lets the layout posted by the first change run before the second.
			shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, decor.getWidth(), decor.getHeight());
			ShadowLooper.idleMainLooper();
		}
		return preview;
	}

	/** Draws the activity's window, as the screen does. */
	public static Bitmap screen(Activity activity) {
		View window = activity.getWindow().getDecorView();
		// The window must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		return shot;
	}

	/** The camera's current preview size. */
	public static Camera.Size previewSize(CameraPreview preview) {
		return preview.mCamera.getParameters().getPreviewSize();
	}

	/** One frame from the camera, as the picture scaled to the preview size. */
	public static void feed(CameraPreview preview, Bitmap picture) {
		Camera.Size size = previewSize(preview);
		Bitmap scaled = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
		int[] argb = new int[size.width * size.height];
		scaled.getPixels(argb, 0, size.width, 0, 0, size.width, size.height);
		shadowOf(preview.mCamera).invokePreviewCallback(toNv21(argb, size.width, size.height));
	}

	/** BT.601 video range: a Y plane, then V,U pairs for each 2x2 block. */
	public static byte[] toNv21(int[] argb, int w, int h) {
		// w*h luma bytes plus half as many chroma bytes: 4x2 gives 12, as in the NV21 test frame.
		byte[] yuv = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int c = argb[y * w + x];
				int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
				// White (255,255,255) gives 16 + 56228/256 = 16 + 219 = 235, the top of the video
				// range.
				yuv[y * w + x] = (byte) (16 + (66 * r + 129 * g + 25 * b + 128) / 256);
				if ((x & 1) == 0 && (y & 1) == 0) {
					// Row pair y/2 of the chroma plane starts at w*h + (y/2)*w; each block takes
					// its top-left pixel's colour, not an average.
					int uv = w * h + (y / 2) * w + x;
					// V comes before U in NV21.
					yuv[uv] = (byte) (128 + (112 * r - 94 * g - 18 * b + 128) / 256);
					yuv[uv + 1] = (byte) (128 + (-38 * r - 74 * g + 112 * b + 128) / 256);
				}
			}
		}
		return yuv;
	}

	/** A camera whose preview does not start at 320x240. */
	@Implements(Camera.class)
	public static class NarrowCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void startPreview() {
			// Only a 320-wide preview fails, so any retry at another size succeeds.
			if (getParameters().getPreviewSize().width == 320) {
				throw new RuntimeException("startPreview failed");
			}
			super.startPreview();
		}
	}

	/** A camera that cannot be given the preview display. */
	@Implements(Camera.class)
	public static class BlindCamera extends ShadowCamera {
		@Implementation
		@Override
		protected void setPreviewDisplay(SurfaceHolder holder) {
			// Every attempt fails, whatever the holder.
			throw new RuntimeException("setPreviewDisplay failed");
		}
	}

}
