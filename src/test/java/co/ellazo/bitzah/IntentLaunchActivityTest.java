/*
 * Drives IntentLaunchActivity under Robolectric with SEND, VIEW and empty intents, a gallery pick
 * and a camera result. The tests check the filtered picture on its surface, PNGs written to DCIM,
 * camera shots deleted, the share list and toasts. setUp resets the activity's static picture and
 * filter fields by reflection and writes a 640x480 wash to the cache, and tearDown pauses every
 * launched activity. The tests use ScreenHost.tap as a tap on the surface that answers the dialog
 * it opens with the given item and returns that dialog's title. That title shows whether a picture
 * is loaded (Save Image?) or a source must be chosen (Select Source).
 */
package co.ellazo.bitzah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntentLaunchActivityTest {

	private File picture;
	/**
	 * Every controller is kept so tearDown can pause it.
	 */
	private ArrayList<ActivityController<IntentLaunchActivity>> launched = new ArrayList<ActivityController<IntentLaunchActivity>>();

	@Before
	public void setUp() throws Exception {
		// the activity keeps its picture and filter in static fields: each test is a new process
		reset("filePath", "untitled");
		reset("scaled", null);
		reset("fromCamera", false);
		IntentLaunchActivity.specIndex = 0;
		IntentLaunchActivity.specName = "C64";
		// The source picture lies outside DCIM, so a save must leave it in place.
		picture = Pictures.write(Pictures.wash(640, 480), new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.png"), Bitmap.CompressFormat.PNG);
	}

	private static void reset(String name, Object value) throws Exception {
		Field f = IntentLaunchActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static File dcim() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	private ActivityController<IntentLaunchActivity> launch(Intent intent) {
		// setClass points the intent at the activity and keeps its action, type and extras.
		intent.setClass(RuntimeEnvironment.getApplication(), IntentLaunchActivity.class);
		ActivityController<IntentLaunchActivity> controller = Robolectric.buildActivity(IntentLaunchActivity.class, intent).setup();
		launched.add(controller);
		return controller;
	}

	// the render thread ends only when the activity pauses
	@After
	public void tearDown() {
		for (ActivityController<IntentLaunchActivity> controller : launched) {
			controller.pause();
		}
	}

	private IntentLaunchActivity sent() {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		return launch(send).get();
	}

	/** A sent picture, saved: no picture is loaded any more. */
	private IntentLaunchActivity afterSave() throws InterruptedException {
		IntentLaunchActivity activity = sent();
		// Item 0 of Save Image? saves, after which no picture is loaded.
		assertEquals("Save Image?", ScreenHost.tap(activity.surface, 0));
		return activity;
	}

	/** Select Source, Camera: the camera takes the shot and comes back with its filter. */
	private static File fromCamera(IntentLaunchActivity activity) throws Exception {
		assertEquals("Select Source", ScreenHost.tap(activity.surface, 0));
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(BitzahActivity.class.getName(), camera.getComponent().getClassName());
		// The camera intent names where the shot must go. The test writes a JPEG there itself and
		// then returns RESULT_OK with NES as the filter.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Pictures.write(Pictures.wash(640, 480), shot, Bitmap.CompressFormat.JPEG);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("BITZAHFILTER", "NES"));
		return shot;
	}

	@Test
	public void sentOrOpenedImageShowsFiltered() throws Exception {
		IntentLaunchActivity sent = sent();
		// Lets the surface draw a frame before its picture is read.
		ScreenHost.frame(sent.surface);
		Pictures.assertFiltered(ScreenHost.picture(sent.surface), Pictures.C64);

		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(Uri.fromFile(picture), "image/png");
		Bitmap shown = launch(view).get().surface.getBitmap();
		// C64 shows a 640x480 source at 320x200.
		assertEquals(320, shown.getWidth());
		assertEquals(200, shown.getHeight());
		Pictures.assertFiltered(shown, Pictures.C64);
	}

	@Test
	public void swipeRendersWithTheNextFilter() throws Exception {
		IntentLaunchActivity activity = sent();
		ScreenHost.frame(activity.surface);

		// A stroke from x 0 to 200 moves from C64 to SPECTRUM, which is shown 256 wide.
		ScreenHost.stroke(activity.surface, 0, 200);

		assertEquals("SPECTRUM", IntentLaunchActivity.specName);
		assertEquals(256, activity.surface.getBitmap().getWidth());
	}

	@Test
	public void saveWritesAPngInDcimAndTheNextTapAsksForASource() throws Exception {
		IntentLaunchActivity activity = afterSave();

		File[] pngs = dcim().listFiles();
		// DCIM holds only the one saved file.
		assertEquals(1, pngs.length);
		assertTrue(pngs[0].getName().endsWith(".png"));
		Bitmap b = BitmapFactory.decodeFile(pngs[0].getPath());
		// The save is 1024x768 whatever size the filter renders at.
		assertEquals(1024, b.getWidth());
		assertEquals(768, b.getHeight());
		Pictures.assertFiltered(b, Pictures.C64);
		// a source outside DCIM stays
		assertTrue(picture.exists());

		// After a save the tap asks for a source, and item 2 there finishes the activity.
		assertEquals("Select Source", ScreenHost.tap(activity.surface, 2));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cameraShotInDcimIsFilteredAndDeletedOnSave() throws Exception {
		IntentLaunchActivity activity = afterSave();
		File shot = fromCamera(activity);

		assertEquals("NES", IntentLaunchActivity.specName);
		// The picture is re-rendered with the filter the camera sent back: NES, shown 240 high.
		assertEquals(240, activity.surface.getBitmap().getHeight());

		assertEquals("Save Image?", ScreenHost.tap(activity.surface, 0));
		// A camera shot is deleted once its filtered version is saved, unlike the outside source
		// in the earlier test.
		assertFalse(shot.exists());
	}

	@Test
	public void discardDeletesTheCameraShotAndFinishes() throws Exception {
		IntentLaunchActivity activity = afterSave();
		File shot = fromCamera(activity);

		// Item 2 of Save Image? discards: it deletes the camera shot and finishes.
		assertEquals("Save Image?", ScreenHost.tap(activity.surface, 2));
		assertFalse(shot.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareSavesAndListsTheShareTargets() throws Exception {
		IntentLaunchActivity activity = sent();

		assertEquals("Save Image?", ScreenHost.tap(activity.surface, 1));

		// Sharing saves first, so DCIM holds one file before the share list opens.
		assertEquals(1, dcim().listFiles().length);
		assertEquals("Share with...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void sendWithoutAPictureAsksForASource() throws Exception {
		// SEND without EXTRA_STREAM leaves no picture loaded.
		IntentLaunchActivity activity = launch(new Intent(Intent.ACTION_SEND)).get();

		assertEquals("Select Source", ScreenHost.tap(activity.surface, 2));
	}

	@Test
	public void saveOfAPictureThatIsGoneSavesNothing() throws Exception {
		IntentLaunchActivity activity = sent();
		// The source is removed after the launch, so the save rereads it and fails. The toast
		// names its Uri.
		assertTrue(picture.delete());

		assertEquals("Save Image?", ScreenHost.tap(activity.surface, 0));
		assertEquals("Can't read " + Uri.fromFile(picture), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void galleryPickShowsFiltered() throws Exception {
		IntentLaunchActivity activity = afterSave();

		assertEquals("Select Source", ScreenHost.tap(activity.surface, 1));
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());

		Uri image = Uri.parse("content://media/external/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Pictures.wash(640, 480).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The supplier hands out a new stream each time the Uri is opened, unlike the single
		// stream registered in GIFToolTest.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png.toByteArray()));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

		Pictures.assertFiltered(activity.surface.getBitmap(), Pictures.C64);
	}

	@Test
	public void configurationChangeShowsTheLastPicture() {
		Intent send = new Intent(Intent.ACTION_SEND);
		// No type is set here, unlike in sent().
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
		ActivityController<IntentLaunchActivity> controller = launch(send);
		Bitmap shown = controller.get().surface.getBitmap();

		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The change recreates the activity. The new one must show the bitmap shown before in
		// imageView1 and still build an options menu with action_settings.
		controller.configurationChange(turned);

		ImageView image = (ImageView) controller.get().findViewById(R.id.imageView1);
		assertTrue(((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(shown));

		RoboMenu menu = new RoboMenu();
		controller.get().onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_settings));
	}

}
