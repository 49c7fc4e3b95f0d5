/*
 * Timer tests through Main. Start switches the ringer to vibrate, posts notification id 1, and
 * schedules one RTC_WAKEUP alarm whose request-code 1010 intent targets AudioAlarmBroadcast. Stop
 * removes all of these, and a fresh Main instance shows the resulting state. Firing the alarm
 * restores the normal ringer and sets the ring volume from the auto level, the saved manual level
 * or the stream maximum.
 */
package com.selsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The timer started and stopped on the settings screen, and the alarm. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final NotificationManager notifications =
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void freshProcess() {
		// Clears LogFile's static context so that state left by an earlier test is not reused.
		LogFile.setContext(null);
	}

	private static String status(Main main) {
		return ((TextView) main.findViewById(R.id.fStatus)).getText().toString();
	}

	private static String title(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void startSilencesAndSchedulesTheAlarm() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((SeekBar) main.findViewById(R.id.seekBar)).setProgress(1);
		// The two readings bracket the tap, so the trigger time must fall within [before +
		// 1,800,000, after + 1,800,000] milliseconds.
		long before = System.currentTimeMillis();
		Ui.tap(main, R.string.start);
		long after = System.currentTimeMillis();

		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast()
				.startsWith("Audio off for 30 minutes until "));
		assertTrue(title(shadowOf(notifications).getNotification(1)).startsWith("Audio off until "));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 30 * 60000 && alarm.triggerAtTime <= after + 30 * 60000);
		assertEquals(1010, shadowOf(alarm.operation).getRequestCode());
		assertEquals(AudioAlarmBroadcast.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(app.getString(R.string.isRunning), status(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.stopButton).getVisibility());

		// A new instance still reports running, so the state is stored outside the first
		// activity's views.
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(app.getString(R.string.isRunning), status(again));
	}

	@Test
	public void stopCancelsTheTimer() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Ui.tap(main, R.string.start);
		main.findViewById(R.id.stopButton).performClick();

		assertNull(shadowOf(notifications).getNotification(1));
		// FLAG_NO_CREATE returns null here only because stop cancelled the 1010 alarm intent.
		assertNull(PendingIntent.getBroadcast(app, 1010, new Intent(app, AudioAlarmBroadcast.class),
				PendingIntent.FLAG_NO_CREATE));
		assertEquals(app.getString(R.string.notRunning), status(main));
		assertEquals(View.GONE, main.findViewById(R.id.stopButton).getVisibility());
		Main again = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(app.getString(R.string.notRunning), status(again));
	}

	/**
	 * Forces vibrate before each send, so every call proves that the alarm itself restored the
	 * normal ringer. The same PendingIntent is sent again on each call, and the method returns the
	 * ring volume it leaves.
	 */
	private int fire(PendingIntent alarm) throws Exception {
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		alarm.send();
		Ui.idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		return audio.getStreamVolume(AudioManager.STREAM_RING);
	}

	@Test
	public void alarmBringsTheAudioBack() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Ui.tap(main, R.string.start);
		PendingIntent alarm = shadowOf(alarms).getNextScheduledAlarm().operation;
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

		assertEquals("no saved volume: the ring maximum", max, fire(alarm));
		assertEquals("Audio is on.", ShadowToast.getTextOfLatestToast());
		assertEquals(1500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("Audio on", title(shadowOf(notifications).getNotification(1)));
		// The log in the files directory records both the start and the finish; the finish names
		// the default 15 minutes because the duration bar was never moved.
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), LogFile.FILE_NAME).toPath()));
		assertTrue(log, log.contains("Audio off until ") && log.contains("Audio finished. 15 minutes"));

		((SeekBar) main.findViewById(R.id.sAutoVolume)).setProgress(3);
		assertEquals("the saved manual volume", 3, fire(alarm));

		VolumeChangedReceiver.DEFAULT_VOLUME = 4;
		main.findViewById(R.id.fAutoVolume).performClick();
		assertEquals("auto volume", 4, fire(alarm));
		// An auto level above the ring maximum is not applied; with maximum m, a value of m + 1
		// gives m.
		VolumeChangedReceiver.DEFAULT_VOLUME = max + 1;
		assertEquals("auto volume out of range: the ring maximum", max, fire(alarm));
	}
}
