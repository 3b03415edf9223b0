package com.soltavex.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SoltaVexNotificationManagerTest {

	private Activity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	private Map<Integer, ScheduledAlarm> alarmsById() {
		Map<Integer, ScheduledAlarm> byId = new HashMap<Integer, ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			byId.put(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1), alarm);
		}
		return byId;
	}

	@Test
	public void addNotificationSetsOneWakeUpAlarmPerId() {
		SoltaVexNotificationManager.AddNotification(1, "Crops", "Ready", 5000L);
		SoltaVexNotificationManager.AddNotification(2, "Boat", "Back", 9000L);
		SoltaVexNotificationManager.AddNotification(1, "Crops", "Ready again", 7000L);

		Map<Integer, ScheduledAlarm> byId = alarmsById();
		assertEquals(2, alarms.getScheduledAlarms().size());
		String[][] expected = {{"1", "7000", "Crops", "Ready again"}, {"2", "9000", "Boat", "Back"}};
		for (String[] row : expected) {
			ScheduledAlarm alarm = byId.get(Integer.parseInt(row[0]));
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(Long.parseLong(row[1]), alarm.getTriggerAtMs());
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			assertEquals(SoltaVexNotificationManager.class.getName(), intent.getComponent().getClassName());
			assertEquals(row[2], intent.getStringExtra("title"));
			assertEquals(row[3], intent.getStringExtra("message"));
			assertEquals(activity.getClass().getName(), intent.getStringExtra("unityClass"));
		}
	}

	@Test
	public void cancelNotificationRemovesOnlyThatIdsAlarm() {
		SoltaVexNotificationManager.AddNotification(1, "Crops", "Ready", 5000L);
		SoltaVexNotificationManager.AddNotification(2, "Boat", "Back", 9000L);

		SoltaVexNotificationManager.CancelNotification(1);
		SoltaVexNotificationManager.CancelNotification(42);

		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(9000L, alarmsById().get(2).getTriggerAtMs());
	}

	@Test
	public void cancelAllNotificationsCoversIdsZeroTo199() {
		SoltaVexNotificationManager.AddNotification(0, "a", "a", 5000L);
		SoltaVexNotificationManager.AddNotification(199, "b", "b", 6000L);
		SoltaVexNotificationManager.AddNotification(250, "c", "c", 7000L);

		SoltaVexNotificationManager.CancelAllNotifications();

		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(7000L, alarmsById().get(250).getTriggerAtMs());
	}
}
