/*
 * Drives BitzahActivity under Robolectric through its first start, the camera preview, swipes,
 * taps, holds and keys, and checks the dialogs, toasts, preferences and intents it produces. setUp
 * clears the static storageBase by reflection so each test starts as if in a new process. The aim
 * helper answers the storage prompt, lets the surface appear, feeds one frame through CameraHost
 * and draws the window. Touches and keys are synthetic events dispatched straight to the preview
 * or the activity. The storage prompt must be answered before the preview is aimed.
 */
package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import co.ellazo.fileutils.Storage;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BitzahActivityTest {

	/**
	 * Default preferences, where the tests read storageBase and BitzahFilterId.
	 */
	private SharedPreferences prefs;
	/**
	 * Path of the primary external storage, which the tests expect as the first storage item.
	 */
	private String primary;

	@Before
	public void setUp() throws Exception {
		// the storage check runs once a process: each test is a new start
		Field base = BitzahActivity.class.getDeclaredField("storageBase");
		base.setAccessible(true);
		base.set(null, null);
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		primary = Environment.getExternalStorageDirectory().getPath();
	}

	private BitzahActivity start() {
		return Robolectric.buildActivity(BitzahActivity.class).setup().get();
	}

	/**
	 * Goes through every dialog shown so far and returns the first one that is still showing, is
	 * an AlertDialog and has the title Choose storage. Returns null when there is none.
	 */
	private AlertDialog storageDialog() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing() && "Choose storage".equals(shadowOf((AlertDialog) d).getTitle().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	/** A started camera with storage chosen and one frame shown. */
	private CameraPreview aim(BitzahActivity activity) {
		// Item 0 is the primary storage, as firstStartShowsWelcomeAndStorageChoice shows.
		shadowOf(storageDialog()).clickOnItem(0);
		CameraPreview preview = CameraHost.surfaceChanged(activity);
		// One 320x240 picture is sent as an NV21 preview frame.
		CameraHost.feed(preview, Pictures.wash(320, 240));
		CameraHost.screen(activity);
		return preview;
	}

	private static void touch(CameraPreview preview, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// The event has y fixed at 100 and no meta state, and its down time equals its event time,
		// so only the action and x vary between calls.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
	}

	private static void key(BitzahActivity activity, int action, int code) {
		activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	@Test
	public void firstStartShowsWelcomeAndStorageChoice() {
		start();

		AlertDialog storage = storageDialog();
		assertNotNull(storage);
		ArrayList<String> listed = new ArrayList<String>();
		for (CharSequence item : shadowOf(storage).getItems()) {
			listed.add(item.toString());
		}
		// The dialog must list the storage roots in the same order as Storage.getStorageSet()
		// iterates them.
		assertEquals(new ArrayList<String>(Storage.getStorageSet()), listed);
		shadowOf(storage).clickOnItem(0);
		// Choosing item 0 stores the primary path under storageBase.
		assertEquals(primary, prefs.getString("storageBase", null));

		Dialog welcome = ShadowDialog.getLatestDialog();
		assertEquals("Welcome", shadowOf(welcome).getTitle());
		((CheckBox) welcome.findViewById(R.id.dontShowWarningAgain)).setChecked(true);
		// The box is ticked before OK, so the welcome is not shown again.
		welcome.findViewById(R.id.dialogButtonOk).performClick();
		assertFalse(welcome.isShowing());

		// the next start asks neither again
		ShadowDialog.reset();
		// ShadowDialog.reset clears the record, so getShownDialogs then holds only dialogs from
		// this second start, and there must be none.
		start();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void savedStorageThatIsGoneIsAskedAgain() {
		// A saved path that is not a directory on the device must bring the prompt back.
		prefs.edit().putString("storageBase", "/gone").commit();
		start();
		assertNotNull(storageDialog());
	}

	@Test
	public void previewShowsFramesFiltered() {
		CameraPreview preview = aim(start());

		assertEquals(320, preview.bmp.getWidth());
		// The preview comes out 320x200 under C64 even though the frame fed was 320x240.
		assertEquals(200, preview.bmp.getHeight());
		Pictures.assertFiltered(preview.bmp, Pictures.C64);
	}

	@Test
	@Config(shadows = CameraHost.NarrowCamera.class)
	public void previewStartsAtAnotherSizeWhenOneFails() {
		CameraPreview preview = aim(start());
		// NarrowCamera throws for a 320-wide preview, so starting the preview must fall back to
		// 640 and still be running.
		assertEquals(640, CameraHost.previewSize(preview).width);
		assertTrue(shadowOf(preview.mCamera).isPreviewing());
	}

	@Test
	@Config(shadows = CameraHost.BlindCamera.class)
	public void previewWithoutDisplayIsToldAndLetsTheCameraGo() {
		BitzahActivity activity = start();
		shadowOf(storageDialog()).clickOnItem(0);
		CameraPreview preview = CameraHost.surfaceChanged(activity);
		assertEquals("Can't start preview", ShadowToast.getTextOfLatestToast());
		// BlindCamera throws in setPreviewDisplay. The test expects a toast and the camera field
		// cleared.
		assertNull(preview.mCamera);
	}

	@Test
	public void swipesStepThroughTheFiltersAndWrap() {
		BitzahActivity activity = start();
		CameraPreview preview = aim(activity);
		// A swipe must be longer than a third of the preview's width. For a width of 480, third is
		// 161, a swipe of 161 counts, and the last stroke below covers 159 and does not.
		int third = preview.getWidth() / 3 + 1;

		touch(preview, MotionEvent.ACTION_DOWN, third);
		// A leftward stroke from C64 gives GAMEBOY, and a rightward one brings C64 back.
		touch(preview, MotionEvent.ACTION_UP, 0);
		assertEquals("GAMEBOY", preview.filter);
		// A new frame is needed before bmp shows the new filter, at 160 wide.
		CameraHost.feed(preview, Pictures.wash(320, 240));
		assertEquals(160, preview.bmp.getWidth());
		Pictures.assertFiltered(preview.bmp, Pictures.GAMEBOY);

		touch(preview, MotionEvent.ACTION_DOWN, 0);
		touch(preview, MotionEvent.ACTION_UP, third);
		assertEquals("C64", preview.filter);

		// shorter than a third: no change
		touch(preview, MotionEvent.ACTION_DOWN, 0);
		touch(preview, MotionEvent.ACTION_UP, third - 2);
		assertEquals("C64", preview.filter);
	}

	@Test
	public void tapTakesOneShotAndKeepsTheFilter() {
		BitzahActivity activity = start();
		CameraPreview preview = aim(activity);
		int width = CameraHost.previewSize(preview).width;
		touch(preview, MotionEvent.ACTION_DOWN, 0);
		// A full-width rightward stroke moves from C64 to SPECTRUM. SPECTRUM is stored as
		// BitzahFilterId 1.
		touch(preview, MotionEvent.ACTION_UP, preview.getWidth());

		// the camera key takes the shot as a tap does
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CAMERA);

		Intent shot = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), shot.getComponent().getClassName());
		assertEquals("SPECTRUM", shot.getStringExtra("BITZAHFILTER"));
		assertEquals("SINGLE", shot.getStringExtra("BITZAHTYPE"));
		String path = ((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		// The shot goes under DCIM in the storage chosen as item 0.
		assertTrue(path, path.startsWith(primary + "/DCIM/"));
		Bitmap jpeg = BitmapFactory.decodeFile(path);
		// The saved JPEG keeps the camera's preview width, not the filter's size.
		assertEquals(width, jpeg.getWidth());
		assertEquals(1, prefs.getInt("BitzahFilterId", 0));

		// the next start opens with that filter
		BitzahActivity again = start();
		// findSurface returns the new start's preview, which must open on the stored filter.
		assertEquals("SPECTRUM", ((CameraPreview) CameraHost.findSurface(again.getWindow().getDecorView())).filter);
	}

	@Test
	public void storageWithoutRoomForItsFolderSavesNoShot() throws Exception {
		// a storage that is a file: no DCIM folder can be made in it
		File storage = new File(primary);
		// The storage root is replaced by a plain file, and both steps must succeed for the test
		// to mean anything.
		assertTrue(storage.delete() && storage.createNewFile());
		BitzahActivity activity = start();
		CameraPreview preview = aim(activity);
		touch(preview, MotionEvent.ACTION_DOWN, 0);
		// Down and up at the same x is a tap, not a swipe.
		touch(preview, MotionEvent.ACTION_UP, 0);
		assertEquals("Can't save the shot", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void holdTakesABurstThatPlaysBackAndForth() throws Exception {
		BitzahActivity activity = start();
		CameraPreview preview = aim(activity);

		touch(preview, MotionEvent.ACTION_DOWN, 10);
		// The touch is held over a second before the loop starts. The loop draws the window up to
		// 20 times, 260 ms apart, releases the touch on the fourth pass and stops once an activity
		// has been started.
		Thread.sleep(1100);
		Intent burst = null;
		for (int i = 0; i < 20 && burst == null; i++) {
			CameraHost.screen(activity);
			if (i == 3) {
				touch(preview, MotionEvent.ACTION_UP, 10);
			}
			burst = shadowOf(activity).getNextStartedActivity();
			Thread.sleep(260);
		}

		assertNotNull(burst);
		assertEquals("MULTI", burst.getStringExtra("BITZAHTYPE"));
		ArrayList<Uri> sequence = burst.getParcelableArrayListExtra("BITZAHSEQUENCE");
		// Nine shots are taken and then played back in reverse without the ends: for i from 9 to
		// 15, entry i equals entry 16 - i. So 9 repeats 7 and 15 repeats 1, and the sequence reads
		// 0..8, 7..1.
		assertEquals(16, sequence.size());
		// EXTRA_OUTPUT carries the first shot of the burst.
		assertEquals(sequence.get(0), burst.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		for (int i = 0; i < 9; i++) {
			assertTrue(new File(sequence.get(i).getPath()).exists());
		}
		for (int i = 9; i < 16; i++) {
			assertEquals(sequence.get(16 - i), sequence.get(i));
		}
	}

	@Test
	public void menuKeyAsksForStorageAgain() {
		BitzahActivity activity = start();
		aim(activity);
		ShadowDialog.reset();

		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);

		// The menu key clears storageBase to an empty string rather than removing it.
		assertEquals("", prefs.getString("storageBase", null));
		assertNotNull(storageDialog());
	}

	@Test
	public void backOpensThePromoAndLeavesTheCamera() {
		BitzahActivity activity = start();

		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

		Intent promo = shadowOf(activity).getNextStartedActivity();
		assertEquals(JYTSpotActivity.class.getName(), promo.getComponent().getClassName());
		// Back starts the promo and finishes the camera activity.
		assertTrue(activity.isFinishing());

		// The promo is built from the very intent that was started, and its image view must hold a
		// drawable.
		JYTSpotActivity spot = Robolectric.buildActivity(JYTSpotActivity.class, promo).setup().get();
		assertNotNull(((ImageView) spot.findViewById(R.id.jytspot)).getDrawable());
	}

}
