/*
 * Schedules and shows local notifications for a Unity game. The static methods use the current
 * Unity activity to set an RTC_WAKEUP alarm whose broadcast comes back to onReceive, which builds
 * and posts the notification. Tapping the notification reopens the game's activity. The
 * notification id is used both as the PendingIntent request code for the alarm and as the posted
 * notification's id, so scheduling, cancelling and posting all match on it. The bulk cancel and
 * clear methods only walk ids 0 to 199.
 */
package com.soltavex.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class SoltaVexNotificationManager extends BroadcastReceiver {

	@SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent) {
		
		try {
			
			Log.i("notification", "receiving notification");
			
			NotificationManager notificationManager = 
			(NotificationManager) context.getSystemService("notification");

			// These extras are the ones AddNotification puts on the alarm intent; a missing id
			// falls back to 0.
			String unityClass = intent.getStringExtra("unityClass");
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			int appIcon = R.drawable.ic_tinkerisland_notification;
			int id= intent.getIntExtra("id", 0);
			
			int notificationColor = Color.argb(255, 18, 180, 178);//tinker island color
			Boolean sound = true;
			Boolean vibrate = true;
			Boolean lights = true;

			Class<?> cls = null;
			try {
				// The class name is the Unity activity's class, stored by AddNotification, so the
				// tap opens that same activity.
				cls = Class.forName(unityClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			Intent i = new Intent(context, cls);
			i.setAction("android.intent.action.MAIN");
			i.addCategory("android.intent.category.LAUNCHER");
			// NEW_TASK is needed because this starts an activity from a receiver context that has
			// no task; REORDER_TO_FRONT brings an existing instance forward instead of stacking
			// another.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			

			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);

			Notification.Builder notificationBuilder = new Notification.Builder(context);
			// From API 26 a notification without a channel is not shown; creating a channel with
			// an existing id again does not duplicate it, so doing this on every receive is
			// harmless.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel("notification", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
				notificationBuilder.setChannelId("notification");
			}

			notificationBuilder.setContentIntent(contentIntent)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(appIcon);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) notificationBuilder.setColor(notificationColor);
			
			
			//Public visibility from API 21 (Lollipop) on
			if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
				notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
				notificationBuilder.setGroup("tinker island group test");

			if (lights) notificationBuilder.setLights(notificationColor, 1000, 1000);
			// The pattern alternates off and on times starting with off, so this waits 200 ms and
			// then vibrates for 200 ms.
			if (vibrate) notificationBuilder.setVibrate(new long[] {200,200});

			if (sound) {

				// Resolves the raw resource named ping inside this app's own package.
				Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ping");
				notificationBuilder.setSound(soundUri);
			}

			Notification notification = notificationBuilder.build();	

			// This flag is needed for the setLights
			// colour and timing to be used.
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			// Posting with an id that is already showing replaces that notification instead of
			// adding a second one.
			notificationManager.notify(id, notification);
			
		} catch (Exception exception) {
			
			Log.e("notification", exception.getMessage(), exception.getCause());
		}
		
	}
	
	
	
	/**
	 * timestamp is wall-clock time in milliseconds since the epoch, because the alarm uses
	 * RTC_WAKEUP.
	 */
	public static void AddNotification(int id, String title, String message, long timestamp) {
		
		try {
			
			Activity mainActivity = UnityPlayer.currentActivity;

			AlarmManager alarmManager = (AlarmManager)mainActivity.getSystemService(Context.ALARM_SERVICE);

			Intent alarmIntent = new Intent(mainActivity, SoltaVexNotificationManager.class);
			
			alarmIntent.putExtra("id", id);			
			alarmIntent.putExtra("title", title);
			alarmIntent.putExtra("message", message);
			alarmIntent.putExtra("unityClass", mainActivity.getClass().getName());
			
			// With the id as request code, each id gets its own alarm; FLAG_CANCEL_CURRENT drops
			// any earlier PendingIntent for that id, so scheduling the same id again replaces its
			// alarm and extras.
			PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(mainActivity, id, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			alarmManager.set(AlarmManager.RTC_WAKEUP, timestamp, pendingAlarmIntent);
			
		} catch (Exception exception) {
			
			Log.e("notification ", exception.getMessage(), exception.getCause());
		}
	}
	public static void CancelNotification(int id) {
		
		try {
			
			Activity mainActivity = UnityPlayer.currentActivity;
			
			AlarmManager manager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);

					Intent intent = new Intent(mainActivity, SoltaVexNotificationManager.class);

					// PendingIntent matching ignores extras, so an intent with no extras, the same
					// target class and the same request code still matches the one made by
					// AddNotification.
					PendingIntent pIntent = PendingIntent.getBroadcast(mainActivity, id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);                  

					manager.cancel(pIntent);
			
		} catch (Exception exception) {
			
			Log.e("notification ", exception.getMessage(), exception.getCause());
		}
	}
	
	public static void CancelAllNotifications() {
		
			Activity mainActivity = UnityPlayer.currentActivity;


			AlarmManager manager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);

			// Only request codes 0 to 199 are cancelled; an alarm scheduled with an id outside
			// that range stays set.
			for(int i = 0; i < 200; i++) {
				
				try {
			
					Intent intent = new Intent(mainActivity, SoltaVexNotificationManager.class);

					PendingIntent pIntent = PendingIntent.getBroadcast(mainActivity, i, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);                  

					manager.cancel(pIntent);
					
				} catch (Exception exception) {
					
					Log.e("notification ", exception.getMessage(), exception.getCause());
				}
			}
		
	}
	
	public static void ClearAllNotifications() {
		
		NotificationManager notificationManager = 
		(NotificationManager) UnityPlayer.currentActivity.getSystemService("notification");
		
		// cancelAll removes every notification this app has posted; the loop below then cancels
		// ids 0 to 199 one by one.
		notificationManager.cancelAll();
		
		for(int i = 0; i < 200; i++) {
		
			try {
		
				notificationManager.cancel(i);
		
			} catch (Exception exception) {
		
				Log.e("notification ", exception.getMessage(), exception.getCause());
			}
		}
		
	}
	
}
