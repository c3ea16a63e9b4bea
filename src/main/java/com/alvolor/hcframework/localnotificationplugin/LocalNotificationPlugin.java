/*
 * Schedules one-shot local notifications through AlarmManager, each aimed at
 * LocalNotificationReceiver with its title, text and id carried in the intent extras. add() hands
 * out ids in rising order and saves the newest one in UserDefaults. cancelAll() walks every id
 * from DEFAULT_ID up to that saved value, cancels each alarm, clears notifications already shown
 * and resets the counter. All three methods reach the system services through the Unity activity
 * held by Utilities.
 */
package com.alvolor.hcframework.localnotificationplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.Utilities;

public class LocalNotificationPlugin
{
	/**
	 * First id handed out; the receiver also falls back to it when an intent has no requestCode
	 * extra.
	 */
	static final int DEFAULT_ID = 100;
	
	/**
	 * Zero means the value has not yet been read from UserDefaults in this process.
	 */
	private static int currentId = 0;
	private static String PREFERENCES_CURRENT_ID = "hcframework_local_notification_current_id";
	
	
	public static void add(int delayInSeconds, String title, String content)
	{
		try
		{
			Activity unityActivity = Utilities.getInstance().getUnityActivity();
			AlarmManager am = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
			
			// Ids start at DEFAULT_ID and go up by one per call: 100, 101, 102. Each id becomes
			// the PendingIntent request code. A new process goes on from the stored highest id, so
			// alarms that are still pending keep theirs.
			if(currentId == 0)
			{
				currentId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
			}
			if(currentId == 0)
			{
				currentId = DEFAULT_ID;
			}
			else
			{
				currentId = currentId + 1;
			}
			
			Intent intent = new Intent(unityActivity, LocalNotificationReceiver.class);
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			intent.putExtra("requestCode", currentId);
			// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so a
			// reused id carries the new extras.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(unityActivity, currentId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			
			// Multiplying by a long keeps large delays from overflowing int: 3600 seconds becomes
			// 3,600,000 ms added to the wall clock.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayInSeconds * 1_000L, pendingIntent);
			
			UserDefaults.putInt(PREFERENCES_CURRENT_ID, currentId);
			UserDefaults.synchronize();
		}
		catch(Exception e)
		{
			// Any failure is only printed, and the caller gets no sign that nothing was scheduled.
			e.printStackTrace();
		}
	}
	
	
	public static void cancel(int id)
	{
		Activity unityActivity =  Utilities.getInstance().getUnityActivity();
		AlarmManager am = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent(unityActivity, LocalNotificationReceiver.class);
		// Pending intents match on component and request code, not extras, so this bare intent
		// finds the alarm that add() scheduled with the same id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(unityActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		
		am.cancel(pendingIntent);
	}
	
	
	public static void cancelAll()
	{
		int cancelUntilId = UserDefaults.getInt(PREFERENCES_CURRENT_ID);
	
		// If no id was saved, the stored value is 0 and the loop does not run; after ids 100 to
		// 102 were handed out, it cancels those three.
		for(int id = DEFAULT_ID; id <= cancelUntilId; id++)
		{
			cancel(id);
		}
		
		//cancel notifications that are already in the tray!
		NotificationManager notificationManager = (NotificationManager) Utilities.getInstance().getUnityActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		currentId = DEFAULT_ID;
		UserDefaults.putInt(PREFERENCES_CURRENT_ID, 0);
		UserDefaults.synchronize();
	}
}
