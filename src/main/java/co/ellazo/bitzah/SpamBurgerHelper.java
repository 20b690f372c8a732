package co.ellazo.bitzah;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class SpamBurgerHelper {

	Context context;
	String subject;
	String body;
	File file;
	
	
	public SpamBurgerHelper (Context context, String subject, String body, File file) {
		
		this.context = context;
		this.subject = subject;
		this.file = file;
		this.body = body;
	}
	
    public void share() {

    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
        
        // Prepare intent
        sendIntent.setType("image/*");

        // The query intent has only its type set, so the list holds every activity that can
        // receive an image send, whatever the file is.
        List<ResolveInfo> activityList = context.getPackageManager().queryIntentActivities(sendIntent, 0);
        
        // drop our own package from the list of share targets
        int idx = 0;
        int ourIndex = -1;
        Iterator<ResolveInfo> iter = activityList.iterator();
        
        while(iter.hasNext()) {
            ResolveInfo resolveInfo = iter.next();
            // Only the last match is recorded. If several activities from "co.ellazo." can handle
            // the share, the earlier ones stay in the list.
            if(resolveInfo.activityInfo.packageName.startsWith("co.ellazo.")) {
            	ourIndex = idx;
            }
            idx++;
        }
        
        // Removal happens after the loop, by the recorded index, so the iterator is never
        // disturbed; with no match ourIndex stays -1 and the list is unchanged.
        if(ourIndex > -1) {
        	activityList.remove(ourIndex);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Share with...");
        // The context must be an Activity, or this cast throws ClassCastException.
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter((Activity)context,
        		R.layout.shareintent,
        		activityList.toArray());
        
        builder.setAdapter(
        		
        		adapter,
        
		        new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int item) {

		                ResolveInfo info = (ResolveInfo) adapter.getItem(item);

		                Intent shareIntent = new Intent(Intent.ACTION_SEND);
		                
		                // Naming the package and class sends the intent straight to the chosen
		                // target instead of opening the system chooser.
		                shareIntent.setClassName(info.activityInfo.packageName,
		                info.activityInfo.name);
		                
		                shareIntent.setType("image/*");

		                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

		                context.startActivity(shareIntent);

		            }

		        });

        builder.create().show();
    
    }
}
