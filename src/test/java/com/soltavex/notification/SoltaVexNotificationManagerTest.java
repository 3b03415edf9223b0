/*
 * Checks the plug-in's static scheduling calls under Robolectric by reading back the shadow alarm
 * and notification managers instead of the device's own services. Before each test, setUp makes a
 * fresh activity the one UnityPlayer exposes, so the plug-in builds its intents and notifications
 * against it. Alarms are matched to notifications through the integer "id" extra of each alarm's
 * saved intent, which alarmsById and assertAlarm read. Tests that expect a notification to appear
 * advance the main looper's clock, so auto-scheduled alarms fire and their broadcast reaches the
 * plug-in's receiver.
 */
package com.soltavex.notification;

import static com.soltavex.notification.SoltaVexNotificationManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class SoltaVexNotificationManagerTest {

	private Activity activity;
	/**
	 * Shadow of the activity's alarm service; its scheduled-alarm list is what every assertion
	 * about pending notifications reads.
	 */
	private ShadowAlarmManager alarms;
	/**
	 * Shadow of the notification service, holding the notifications actually posted.
	 */
	private ShadowNotificationManager shown;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		// Must run before any plug-in call: the tests expect the alarms' "unityClass" extra and
		// the notification's open intent to name this activity's class.
		UnityPlayer.currentActivity = activity;
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
		// With auto-scheduling on, an alarm fires once the main looper is idled past its trigger
		// time; the display tests depend on this.
		ShadowAlarmManager.setAutoSchedule(true);
	}

	/**
	 * Keys alarms by their intent's "id" extra, with -1 for an alarm that has none; if two alarms
	 * carried one id, the later one in the list would hide the earlier.
	 */
	private Map<Integer, ScheduledAlarm> alarmsById() {
		Map<Integer, ScheduledAlarm> byId = new HashMap<Integer, ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			byId.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1), alarm);
		}
		return byId;
	}

	/**
	 * Fails with a NullPointerException rather than an assertion message when no alarm carries the
	 * given id.
	 */
	private void assertAlarm(int id, long time, String title, String message) {
		ScheduledAlarm alarm = alarmsById().get(id);
		// Each alarm must wake the device at exactly the given time and hold an immutable pending
		// intent aimed at the plug-in's own receiver class.
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(time, alarm.getTriggerAtMs());
		assertTrue(shadowOf(alarm.operation).isImmutable());
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(SoltaVexNotificationManager.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, intent.getStringExtra("title"));
		assertEquals(message, intent.getStringExtra("message"));
		assertEquals(activity.getClass().getName(), intent.getStringExtra("unityClass"));
	}

	@Test
	public void addNotificationSetsOneWakeUpAlarmPerId() {
		AddNotification(1, "Crops", "Ready", 5000L);
		AddNotification(2, "Boat", "Back", 9000L);
		// Re-adding id 1 replaces its alarm: three calls leave two alarms, with id 1 at 7000 and
		// the newer message.
		AddNotification(1, "Crops", "Ready again", 7000L);

		assertEquals(2, alarms.getScheduledAlarms().size());
		assertAlarm(1, 7000L, "Crops", "Ready again");
		assertAlarm(2, 9000L, "Boat", "Back");
	}

	@Test
	public void cancelNotificationRemovesOnlyThatIdsAlarm() {
		AddNotification(1, "Crops", "Ready", 5000L);
		AddNotification(2, "Boat", "Back", 9000L);

		CancelNotification(1);
		// An id with no alarm must be ignored without error.
		CancelNotification(42);

		assertEquals(Collections.singleton(2), alarmsById().keySet());
	}

	@Test
	public void cancelAllNotificationsCoversIdsZeroTo199() {
		// Ids 0 and 199 sit at the ends of the cancelled range and 250 lies outside it; adding the
		// id to 5000 gives trigger times 5000, 5199 and 5250.
		for (int id : new int[] {0, 199, 250}) AddNotification(id, "Crops", "Ready", 5000L + id);

		CancelAllNotifications();

		assertEquals(Collections.singleton(250), alarmsById().keySet());
	}

	@Test
	public void dueAlarmShowsItsNotification() {
		long now = ShadowSystem.currentTimeMillis();
		// Alarm 1 is one minute away and alarm 2 an hour away, so idling two minutes fires only
		// alarm 1.
		AddNotification(1, "Crops", "Ready", now + 60000);
		AddNotification(2, "Boat", "Back", now + 3600000);
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);

		assertEquals(1, shown.size());
		Notification notification = shown.getNotification(1);
		assertEquals("Crops", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Ready", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_tinkerisland_notification, notification.getSmallIcon().getResId());
		// Beyond matching ids, the icon and sound must resolve to resources of the drawable and
		// raw types in this package.
		assertEquals("drawable", activity.getResources().getResourceTypeName(R.drawable.ic_tinkerisland_notification));
		assertEquals(Uri.parse("android.resource://com.soltavex.notification/raw/ping"), notification.sound);
		assertEquals(R.raw.ping, activity.getResources().getIdentifier("ping", "raw", activity.getPackageName()));
		assertEquals(Color.argb(255, 18, 180, 178), notification.color);
		// The notification's channel must already be registered with the notification manager.
		assertTrue(activity.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()) != null);
		assertTrue(shadowOf(notification.contentIntent).isImmutable());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(activity.getClass().getName(), open.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Masking lets the open intent carry other flags as long as these two are set.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
		assertEquals(flags, open.getFlags() & flags);

		// The clock now sits at now + 2 minutes, so a second two-minute idle passes the new
		// trigger at now + 3 minutes; reusing id 1 must replace the shown notification, keeping
		// the count at one.
		AddNotification(1, "Crops", "Ready again", now + 180000);
		ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
		assertEquals(1, shown.size());
		assertEquals("Ready again", shown.getNotification(1).extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void broadcastNamingNoClassShowsNothingAndLogs() {
		// A broadcast whose "unityClass" names no loadable class must post nothing, and the second
		// log entry under the "notification" tag has to be an error.
		activity.sendBroadcast(new Intent(activity, SoltaVexNotificationManager.class).putExtra("unityClass", "no.such.Game"));
		ShadowLooper.idleMainLooper();

		assertEquals(0, shown.size());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("notification").get(1).type);
	}

	@Test
	public void clearAllNotificationsRemovesThoseShown() {
		long now = ShadowSystem.currentTimeMillis();
		// Alarms 1 and 250 fall due 1 ms and 250 ms ahead, so one idle minute shows both; clearing
		// must also remove id 250, which CancelAllNotifications leaves scheduled.
		for (int id : new int[] {1, 250}) AddNotification(id, "Crops", "Ready", now + id);
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertEquals(2, shown.size());

		ClearAllNotifications();

		assertEquals(0, shown.size());
	}
}
