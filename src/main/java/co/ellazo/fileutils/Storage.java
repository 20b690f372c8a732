package co.ellazo.fileutils;

import android.os.Environment;

import java.io.File;
import java.util.HashSet;

/**
 * Finds the storage roots where the app can keep its DCIM folder.
 */
public class Storage {

	/**
	 * The primary external storage, and each folder named in SECONDARY_STORAGE (colon-separated)
	 * that exists.
	 */
	public static HashSet<String> getStorageSet() {
		// A set, so a secondary path equal to the primary, or listed twice, appears once.
		HashSet<String> storage = new HashSet<String>();

		storage.add(Environment.getExternalStorageDirectory().getPath());

		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				// Listed paths that are not existing directories are left out.
				if (new File(path).isDirectory()) {
					storage.add(path);
				}
			}
		}

		return storage;
	}

}
