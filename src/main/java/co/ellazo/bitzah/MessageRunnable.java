package co.ellazo.bitzah;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from a background thread. Looper.prepare throws if called a second time on the
 * same thread, and Looper.loop is never called.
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
		Looper.prepare();
	    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

}
