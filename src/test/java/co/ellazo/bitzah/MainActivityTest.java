/*
 * Runs MainActivity under Robolectric the way a camera hand-off reaches it. Each test writes one
 * or more JPEG shots into DCIM, starts the activity with the extras built in start, and checks
 * what the surface shows through ScreenHost's posted frames. Menu choices go through choose, and
 * saves are seen through the toast text that saved turns into a file. The controller field keeps
 * the last started activity so tearDown can pause it, and tests wait with ScreenHost.until because
 * frames and toasts come from the surface's thread.
 */
package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Set by start and read by tearDown; it stays null in tests that never call start, such as
	 * messagesShowFromAThreadThatRunsAgain, which is why tearDown checks it.
	 */
	private ActivityController<MainActivity> controller;

	/**
	 * Shots are written here and the save test expects the saved file's parent to equal this
	 * directory, so both sides must come from the same call.
	 */
	private static File dcim() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	/** A camera shot as BitzahActivity.saveToSD writes it. */
	private static Uri shot(String name, Bitmap picture) throws Exception {
		// Pictures.write creates the parent directories first and compresses at quality 95; the
		// file Uri of that path is what the activity gets as its output extra.
		return Uri.fromFile(Pictures.write(picture, new File(dcim(), name), Bitmap.CompressFormat.JPEG));
	}

	private static Bitmap flat(int color) {
		// Same 640 x 480 size as the washed shots, so flat and washed frames can share one
		// sequence.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Which of red (0), green (1) and blue (2) the picture has most of. */
	private static int strongest(Bitmap b) {
		// Per channel the sum is at most 640 x 480 x 255 = 78,336,000 for these pictures; long
		// leaves room for larger bitmaps.
		long[] sum = new long[3];
		int[] pixels = new int[b.getWidth() * b.getHeight()];
		b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		for (int c : pixels) {
			sum[0] += Color.red(c);
			sum[1] += Color.green(c);
			sum[2] += Color.blue(c);
		}
		// Red wins only when strictly above both others, and green only when strictly above blue,
		// so ties fall to the later channel: equal sums give 2. For flat(Color.GREEN) the sums are
		// 0, 78,336,000, 0, giving 1.
		return sum[0] > Math.max(sum[1], sum[2]) ? 0 : (sum[1] > sum[2] ? 1 : 2);
	}

	/** The intent that BitzahActivity.doCapture builds. */
	private MainActivity start(String filter, Uri... shots) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The first shot is the output extra even for a sequence, where the same Uri also leads
		// the sequence list.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, shots[0]);
		intent.putExtra("BITZAHFILTER", filter);
		// One shot gives SINGLE with no sequence list; two or more give MULTI with every shot, the
		// first included, in the order passed. Calling start with no shots throws at shots[0].
		if (shots.length == 1) {
			intent.putExtra("BITZAHTYPE", "SINGLE");
		} else {
			intent.putExtra("BITZAHTYPE", "MULTI");
			ArrayList<Uri> sequence = new ArrayList<Uri>();
			for (Uri uri : shots) {
				sequence.add(uri);
			}
			intent.putParcelableArrayListExtra("BITZAHSEQUENCE", sequence);
		}
		// setup takes the activity through create, start and resume and makes it visible, which
		// attaches the view so ScreenHost reports a valid surface.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return controller.get();
	}

	// the render thread ends only when the activity pauses
	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause();
		}
	}

	/** A tap on the shown picture, then the menu item. */
	private static void choose(MainActivity activity, int item) throws InterruptedException {
		// The tests use item 0 to save, 1 to open, 2 to share and 3 to discard.
		assertEquals("Save Image?", ScreenHost.tap(activity.surface, item));
	}

	/** Waits for the surface's thread to say where it saved. */
	private static File saved() throws InterruptedException {
		// The text must begin with exactly "Saved to ", which is cut off to leave the path.
		ScreenHost.until(() -> ShadowToast.getTextOfLatestToast() != null);
		return new File(ShadowToast.getTextOfLatestToast().substring("Saved to ".length()));
	}

	@Test
	public void singleShotShowsFiltered() throws Exception {
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)));

		Bitmap filtered = activity.surface.getBitmap();
		// The filtered bitmap is 320 x 200 here although the shot is 640 x 480.
		assertEquals(320, filtered.getWidth());
		assertEquals(200, filtered.getHeight());
		// Waits for a posted frame first; picture then checks only its lower half.
		ScreenHost.frame(activity.surface);
		Pictures.assertFiltered(ScreenHost.picture(activity.surface), Pictures.C64);
		// A single shot leaves eightBitzah false; the three-shot test expects it true.
		assertFalse(activity.eightBitzah);
	}

	@Test
	public void sequencePlaysItsFramesInOrderAndWraps() throws Exception {
		MainActivity activity = start("TANDY", shot("IMG_1.jpg", flat(Color.RED)),
				shot("IMG_1.1.jpg", flat(Color.GREEN)), shot("IMG_1.2.jpg", flat(Color.BLUE)));
		assertTrue(activity.eightBitzah);

		// the strongest colour of each new picture on the screen: red, green, blue, red...
		ArrayList<Integer> played = new ArrayList<Integer>();
		// A colour is recorded only when it differs from the last one, so repeated frames of the
		// same picture add nothing; four entries are enough to see one wrap.
		ScreenHost.until(() -> {
			if (ScreenHost.shown(activity.surface) != null) {
				int strongest = strongest(ScreenHost.picture(activity.surface));
				if (played.isEmpty() || played.get(played.size() - 1) != strongest) {
					played.add(strongest);
				}
			}
			return played.size() > 3;
		});
		for (int i = 1; i < played.size(); i++) {
			// Each step must move to the next channel modulo 3, so after blue (2) comes (2 + 1) %
			// 3 = 0, red; the first picture seen need not be red.
			assertEquals((played.get(i - 1) + 1) % 3, (int) played.get(i));
		}
	}

	@Test
	public void swipesChangeTheFilterAndWrap() throws Exception {
		MainActivity activity = start("GAMEBOY", shot("IMG_1.jpg", Pictures.wash(640, 480)));
		ScreenHost.frame(activity.surface);

		// A stroke from x 0 to 200 moves GAMEBOY to C64, and the opposite stroke at 160 moves
		// back; the bitmap is read at once, without waiting for a frame.
		ScreenHost.stroke(activity.surface, 0, 200);
		assertEquals("C64", activity.specName);
		Pictures.assertFiltered(activity.surface.getBitmap(), Pictures.C64);

		ScreenHost.stroke(activity.surface, 200, 0);
		assertEquals("GAMEBOY", activity.specName);
		Pictures.assertFiltered(activity.surface.getBitmap(), Pictures.GAMEBOY);
	}

	@Test
	public void saveWritesAPngOfPaletteColoursInDcim() throws Exception {
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)));

		choose(activity, 0);

		File png = saved();
		assertEquals(dcim(), png.getParentFile());
		assertTrue(png.getName().endsWith(".png"));
		Bitmap b = BitmapFactory.decodeFile(png.getPath());
		// The saved PNG is 1024 x 768, unlike the 320 x 200 bitmap on screen.
		assertEquals(1024, b.getWidth());
		assertEquals(768, b.getHeight());
		Pictures.assertFiltered(b, Pictures.C64);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
	}

	@Test
	public void saveOfASequenceWritesALoopingGif() throws Exception {
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)),
				shot("IMG_1.1.jpg", flat(Color.WHITE)), shot("IMG_1.2.jpg", flat(Color.BLACK)));

		choose(activity, 0);

		File file = saved();
		assertTrue(file.getName().endsWith(".gif"));
		ImageReader gif = Pictures.gif(file);
		// Passing true makes the reader scan the whole file to count its frames.
		assertEquals(3, gif.getNumImages(true));
		assertEquals(512, gif.read(0).getWidth());
		// Only frame 0 is checked for palette colours and the loop extension; frames 1 and 2 are
		// sampled at one pixel, and white and black are both C64 entries.
		Pictures.assertLoopingFrame(gif, 0, Pictures.C64);
		assertEquals(0xFFFFFF, gif.read(1).getRGB(10, 10) & 0xFFFFFF);
		assertEquals(0x000000, gif.read(2).getRGB(10, 10) & 0xFFFFFF);
	}

	@Test
	public void openShowsTheSavedPictureInTheGallery() throws Exception {
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)));

		choose(activity, 1);

		// The gallery intent is started off the main thread, so the test waits for it.
		ScreenHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Tying the Uri to the toast proves the opened file is the one announced as saved.
		assertEquals(Uri.fromFile(saved()), view.getData());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void shareListsImageAppsButThisOneAndSendsToThePick() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		ComponentName chat = new ComponentName("org.example.chat", "org.example.chat.Send");
		for (ComponentName app : new ComponentName[] { mail, chat }) {
			shadowOf(pm).addActivityIfNotPresent(app);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("image/*");
			shadowOf(pm).addIntentFilterForActivity(app, filter);
		}
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)));

		choose(activity, 2);

		ScreenHost.until(() -> "Share with...".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = share.getListView();
		// Exactly the two registered apps make rows.
		assertEquals(2, list.getAdapter().getCount());
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			labels.add(((TextView) row.findViewById(R.id.textView1)).getText().toString());
		}
		// each row shows the app's label, here its activity's name
		assertEquals(new HashSet<String>(Arrays.asList(mail.getClassName(), chat.getClassName())), new HashSet<String>(labels));

		// Row order comes from the adapter, so the pick is found by label rather than assumed.
		int pick = labels.indexOf(chat.getClassName());
		shadowOf(share).clickOnItem(pick);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(chat, sent.getComponent());
		assertEquals(Uri.fromFile(saved()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My Bitzah", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertNotNull(sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void messagesShowFromAThreadThatRunsAgain() throws Exception {
		// One thread runs both runnables in turn, and get waits for each, so the second run uses a
		// thread that has already run one.
		ExecutorService thread = Executors.newSingleThreadExecutor();
		for (String message : new String[] { "Saved to a", "Saved to b" }) {
			thread.submit(new MessageRunnable(RuntimeEnvironment.getApplication(), message)).get();
		}
		// The toasts are posted to the main looper and appear only once it idles.
		ShadowLooper.idleMainLooper();
		assertEquals("Saved to b", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void discardGoesBackToTheCamera() throws Exception {
		MainActivity activity = start("C64", shot("IMG_1.jpg", Pictures.wash(640, 480)));

		// Item 3 discards, and the activity must be finishing afterwards.
		choose(activity, 3);
		assertTrue(activity.isFinishing());
	}

}
