/*
 * Receives the alarm broadcasts set up by LocalNotificationPlugin and turns the title, content and
 * request code in their extras into a notification through Utilities.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.utils.Utilities;

public class LocalNotificationReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("content");
		// The request code is passed to both Utilities calls; without the extra it defaults to
		// DEFAULT_ID.
		int requestCode = intent.getIntExtra("requestCode", LocalNotificationPlugin.DEFAULT_ID);
		
		PendingIntent pendingIntent = Utilities.getInstance().getNotificationPendingIntent(context, "local_notification", requestCode);
		Utilities.buildNotification(context, title, message, pendingIntent, requestCode);
	}
}
