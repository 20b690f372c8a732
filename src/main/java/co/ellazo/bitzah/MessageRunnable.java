package co.ellazo.bitzah;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from a background thread, by handing it to the main thread, whose looper runs.
 */
public class MessageRunnable implements Runnable {
	
	private String message;
	private Context context;
	
	public MessageRunnable(Context context, String message) {
		this.message = message;
		this.context = context;
	}

	@Override
	public void run() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
			    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
