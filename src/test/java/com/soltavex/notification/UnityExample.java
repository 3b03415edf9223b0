/*
 * Acts out a game session against the plug-in's static calls and prints what the device holds
 * instead of asserting anything. run schedules three notifications, cancels one, lets ten
 * simulated minutes pass, then clears and cancels everything. After each stage it calls print,
 * which lists the posted notifications and pending alarms read from the Robolectric shadows.
 */
package com.soltavex.notification;

import static com.soltavex.notification.SoltaVexNotificationManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

// Plays the Unity game's part: mvn -B test -Dtest=UnityExample
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() {
		Activity game = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = game;
		ShadowAlarmManager.setAutoSchedule(true);
		// Trigger times are offsets from the simulated clock's start, so print can report them in
		// whole minutes.
		long start = ShadowSystem.currentTimeMillis(), minute = 60000;

		AddNotification(1, "Crops", "Your crops are ready", start + 2 * minute);
		AddNotification(2, "Boat", "Your boat is back", start + 3 * minute);
		AddNotification(3, "Island", "A new island is waiting", start + 300 * minute);
		// Id 2 is cancelled before it fires; after ten idle minutes id 1, due at minute 2, has
		// been shown, while id 3, due at minute 300, stays pending.
		CancelNotification(2);
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		print("10 minutes later", game, start);

		// Clearing removes the shown notification 1; cancelling all removes alarm 3, since 3 lies
		// in the 0 to 199 range the tests show CancelAllNotifications covers.
		ClearAllNotifications();
		CancelAllNotifications();
		print("after clearing and cancelling all", game, start);
	}

	/**
	 * Reads both shadows afresh on each call, so the output reflects whatever state the plug-in
	 * has left at that point.
	 */
	private static void print(String when, Activity game, long start) {
		StatusBarNotification[] shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
		System.out.println(when + ": " + shown.length + " shown, " + alarms.getScheduledAlarms().size() + " alarms set");
		for (StatusBarNotification notification : shown) {
			Bundle extras = notification.getNotification().extras;
			System.out.println("  shown " + notification.getId() + ": " + extras.getString(Notification.EXTRA_TITLE) + " - " + extras.getString(Notification.EXTRA_TEXT));
		}
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// -1 marks an alarm whose intent has no id extra.
			int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1);
			// Integer division rounds down, so alarm 3, set 300 minutes after the start, prints as
			// 300.
			System.out.println("  alarm " + id + " at " + (alarm.getTriggerAtMs() - start) / 60000 + " minutes after the start");
		}
	}
}
