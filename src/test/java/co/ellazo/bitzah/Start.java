/*
 * Starts the app's launcher activity under Robolectric from a command line. main puts an optional
 * image path in a system property, runs this class's one test through JUnitCore, prints any
 * failure traces and exits with 0 or 1. The test finds the launcher from the package manager,
 * brings it up with setup, has CameraHost report a surface change to get the preview, feeds it the
 * decoded picture if there is one, and idles the main looper. It then prints the dialogs still
 * showing and writes the screen to target/screen.png.
 */
package co.ellazo.bitzah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as Android would, with Robolectric as the host: the manifest's launcher activity
 * comes up, its preview surface appears, and a picture named on the command line reaches the camera
 * as one preview frame. Prints the dialogs on screen and writes the window to a PNG.
 *
 * mvn -q test-compile exec:exec -Dimage=picture.jpg
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		if (args.length > 0) {
			// The property is how the path reaches start, since JUnit creates its own instance of
			// this class.
			System.setProperty("bitzah.image", new File(args[0]).getAbsolutePath());
		}
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// Robolectric's main thread would keep the JVM alive
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no launcher activity in the manifest this is null and the next line throws, which
		// fails the run.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		CameraPreview preview = CameraHost.surfaceChanged(activity);
		String image = System.getProperty("bitzah.image");
		if (image != null) {
			Bitmap picture = BitmapFactory.decodeFile(image);
			// decodeFile returns null for a missing or unreadable file; the run goes on without a
			// frame.
			if (picture == null) {
				System.out.println("Can't read " + image);
			} else {
				CameraHost.feed(preview, picture);
			}
		}
		// Runs work posted to the main thread, such as dialogs opened by the fed frame, before
		// anything is printed.
		ShadowLooper.idleMainLooper();

		System.out.println("Activity: " + activity.getClass().getSimpleName());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also returns dialogs since dismissed, so only those still showing
			// are printed.
			if (dialog.isShowing()) {
				printDialog(dialog);
			}
		}

		Bitmap shot = CameraHost.screen(activity);
		// Written under target in the working directory, which must already exist or the stream
		// fails.
		File png = new File(System.getProperty("user.dir"), "target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getPath());
	}

	private static void printDialog(Dialog dialog) {
		// AlertDialog titles are read through the AlertDialog shadow, other dialogs through the
		// plain dialog shadow.
		CharSequence title = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : shadowOf(dialog).getTitle();
		System.out.println("Dialog: " + title);
		if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
			ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
			for (int i = 0; i < items.getCount(); i++) {
				System.out.println("  - " + items.getItem(i));
			}
		}
		// Then every visible, non-empty text in the dialog's window.
		printTexts(dialog.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
			System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		// ListViews are not descended into because their items were already printed from the
		// adapter.
		if (view instanceof ViewGroup && !(view instanceof android.widget.ListView)) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

}
