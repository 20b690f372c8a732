package co.ellazo.bitzah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the shot that BitzahActivity took through the chosen filter, or a burst as a sequence
 * that flips four times a second, and saves, opens or shares it. The save work runs on the
 * surface's thread, which picks up renderAction.
 */
public class MainActivity extends Activity {

	public BitzahSurface surface;

	private static final int SAVE_WIDTH = 1024;
	private static final int SAVE_HEIGHT = 768;

	public final static String postmenu[]={"Save to Gallery","Open in Gallery","Share ...","Discard Image"};

	// "" when idle, else "SAVE", "OPEN" or "SHARE" for the surface's thread to carry out
	public String renderAction = "";
	// true while a sequence is shown
	public boolean eightBitzah = false;
	/**
	 * render() sets this from specIndex in onCreate, before saveImage can read it.
	 */
	public String specName = "C64";

	private int specIndex = 0;
	private Uri shotUri;
	private ArrayList<Uri> sequence;
	private ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	private int frameIndex = 0;
	private File savedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		surface = new BitzahSurface(this, this);
		this.setContentView(surface);

		Intent i = getIntent();
		shotUri = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Any other BITZAHTYPE, or none, shows a single shot from EXTRA_OUTPUT.
		eightBitzah = "MULTI".equals(i.getStringExtra("BITZAHTYPE"));
		sequence = i.getParcelableArrayListExtra("BITZAHSEQUENCE");

		String filter = i.getStringExtra("BITZAHFILTER");
		// An unknown or missing filter leaves specIndex at 0; if a name were listed twice, the
		// last match would win.
		for(int n=0;n<BitzahLib.specList.length;n++) {
			if(BitzahLib.specList[n].equals(filter)) {
				specIndex = n;
			}
		}

		render();
	}

	@Override
	public void onResume() {
		super.onResume();
		surface.onResumeMySurfaceView();
	}

	@Override
	public void onPause() {
		super.onPause();
		surface.onPauseMySurfaceView();
	}

	// filter the shot, or every shot of the sequence, and show the first
	private void render() {
		specName = BitzahLib.specList[specIndex];
		BitzahSpec spec = BitzahLib.specs.get(specName);

		ArrayList<Bitmap> rendered = new ArrayList<Bitmap>();
		if(eightBitzah) {
			for(Uri uri : sequence) {
				rendered.add(renderShot(uri, spec));
			}
		} else {
			rendered.add(renderShot(shotUri, spec));
		}
		// A new list is swapped in whole, since the surface's thread flips through it.
		frames = rendered;
		frameIndex = 0;
		// A sequence restarts at its first frame after every filter change.
		surface.setBitmap(frames.get(0));
	}

	private Bitmap renderShot(Uri uri, BitzahSpec spec) {
		Bitmap image = GIFTool.renderFilePath(this, GIFTool.filePathOf(uri), spec);

		// scale to the filter's working size before applying the filter
		Bitmap newimage = BitzahLib.bitzahfy(Bitmap.createScaledBitmap(image, spec.preWidth, spec.preHeight, true)
				.copy(Bitmap.Config.ARGB_8888, true), specName);
		return Bitmap.createScaledBitmap(newimage, spec.postWidth, spec.postHeight, false);
	}

	/**
	 * Shows the next frame of the sequence, wrapping at the end.
	 */
	public void flipFrame() {
		// Reading frames once keeps the index and the list it is taken from consistent if render()
		// swaps the list between calls.
		ArrayList<Bitmap> shown = frames;
		// With 16 frames, index 15 wraps to 0.
		frameIndex = (frameIndex + 1) % shown.size();
		surface.setBitmap(shown.get(frameIndex));
	}

	// move down the filter list and re-render
	public void decSpec() {
		specIndex--;
		// From the first filter this wraps to the last, so swipes cycle without end.
		if(specIndex < 0) {
			specIndex = BitzahLib.specList.length - 1;
		}
		render();
		surface.resetText();
	}

	// move up the filter list and re-render
	public void incSpec() {
		specIndex++;
		if(specIndex > BitzahLib.specList.length - 1) {
			specIndex = 0;
		}
		render();
		surface.resetText();
	}

	public void tapSelectImage(View view) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("Save Image?");
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setItems(postmenu,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the postmenu index, so these cases must follow that array's order.
					switch(which) {
					case 0:
						// This only flags the action; the surface's thread does the work.
						renderAction = "SAVE";
						break;
					case 1:
						renderAction = "OPEN";
						break;
					case 2:
						renderAction = "SHARE";
						break;
					case 3: // discard, back to the camera
						MainActivity.this.finish();
						break;
					default:
						break;
					}
				}
		});

		alertDialog.show();
	}

	/**
	 * Writes the filtered picture as a PNG, or the sequence as an animated GIF, in DCIM. Returns
	 * false when the file could not be written.
	 */
	public boolean saveImage() {
		BitzahSpec spec = BitzahLib.specs.get(specName);
		File f;
		boolean written = true;

		if(eightBitzah) {
			f = IntentLaunchActivity.getOutputMediaFile(IntentLaunchActivity.MEDIA_TYPE_GIF);
			// The GIF is rebuilt from the original shots with the current spec, not from the shown
			// bitmaps.
			written = GIFTool.renderFrames(sequence, f.getPath(), this, spec);
		} else {
			f = IntentLaunchActivity.getOutputMediaFile(IntentLaunchActivity.MEDIA_TYPE_FINAL);
			// scale up to the save size without filtering
			Bitmap image = Bitmap.createScaledBitmap(frames.get(0), SAVE_WIDTH, SAVE_HEIGHT, false);
			try {
				FileOutputStream fos = new FileOutputStream(f);
				image.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
				written = false;
			}
		}
		Log.d("Bitzah","WRITE_BITZAH = " + f.getPath());
		if(!written) {
			new Thread(new MessageRunnable(this, "Can't save " + f.getPath())).start();
			return false;
		}

		// keep it for opening and sharing
		savedFile = f;

		// Without the scan the new file may not show up in the gallery.
		MediaScannerConnection.scanFile(this, new String[]{f.getPath()}, null, null);

		new Thread(new MessageRunnable(this, "Saved to " + f.getPath())).start();
		return true;
	}

	public void saveAndOpenGallery() {
		if(!saveImage()) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(savedFile), "image/*");
		startActivity(intent);
	}

	public void saveAndShare() {
		if(!saveImage()) {
			return;
		}

		// share() builds a dialog, which must happen on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				SpamBurgerHelper sbh = new SpamBurgerHelper(MainActivity.this,"My Bitzah","Checkout retrofilter.example today",savedFile);
				sbh.share();
			}
		});
	}

}
