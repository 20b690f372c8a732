/*
 * Turns an array of share targets into list rows. Each item is read as a ResolveInfo, and its icon
 * and label are loaded through the activity's PackageManager into the row's image and text views.
 * A recycled row is filled again in place of inflating a new one.
 */
package co.ellazo.bitzah;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists the share targets, each ResolveInfo as its app's icon and label.
 */
public class ShareIntentListAdapter extends ArrayAdapter<Object> {

	private Activity context;
	private int layoutId;

	public ShareIntentListAdapter(Activity context, int layoutId, Object[] items) {
		super(context, layoutId, items);
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A row is inflated only when the list has none to recycle. Passing false leaves it to
			// the list to attach the row to parent.
			row = context.getLayoutInflater().inflate(layoutId, parent, false);
		}

		// Every item must be a ResolveInfo; the cast throws for any other object.
		ResolveInfo info = (ResolveInfo) getItem(position);
		PackageManager pm = context.getPackageManager();

		((ImageView) row.findViewById(R.id.imageView1)).setImageDrawable(info.loadIcon(pm));
		((TextView) row.findViewById(R.id.textView1)).setText(info.loadLabel(pm));

		return row;
	}

}
