/*
 * Broadcasts sent through the application reach the receivers declared in the manifest, and
 * Ui.idle runs the pending work so they are handled before any assertion. ringer() changes the
 * ringer mode and returns the next activity started from the application, or null if none was
 * started. volume() reports a ring stream level change from prev to value. VolumeChangedReceiver
 * keeps static state that outlives a test, so it is reset before each one.
 */
package com.selsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The system's ringer and volume broadcasts, through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void volumeKeysUntouched() {
		// Both fields are static and would otherwise carry values over from earlier tests in the
		// same process.
		VolumeChangedReceiver.DEFAULT_VOLUME = 2;
		VolumeChangedReceiver._isRunning = false;
	}

	private Intent ringer(int mode) {
		app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)
				.putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
		Ui.idle();
		// getNextStartedActivity consumes what it returns, so each call sees only the starts since
		// the previous call.
		return shadowOf(app).getNextStartedActivity();
	}

	private void volume(int prev, int value) {
		app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION")
				.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING)
				.putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", prev)
				.putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value));
		Ui.idle();
	}

	@Test
	public void quietRingerOffersThePopUp() {
		Intent popUp = ringer(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(AudioActivity.class.getName(), popUp.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, popUp.getFlags());
	}

	@Test
	public void noPopUpWhenItDoesNotApply() {
		// The first call moves the ringer to vibrate and discards its pop-up intent; a change from
		// vibrate to silent then offers nothing.
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		assertNull("vibrate to silent", ringer(AudioManager.RINGER_MODE_SILENT));

		// Each case first returns the ringer to normal, so the quiet change that follows starts
		// from a normal ringer.
		ringer(AudioManager.RINGER_MODE_NORMAL);
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// The keyguard reports restricted input mode, which is the locked-screen case. It is
		// turned back off so the later cases are unaffected.
		shadowOf(keyguard).setinRestrictedInputMode(true);
		assertNull("locked screen", ringer(AudioManager.RINGER_MODE_SILENT));
		shadowOf(keyguard).setinRestrictedInputMode(false);

		ringer(AudioManager.RINGER_MODE_NORMAL);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The window setting is switched off for one change, then switched back on.
		main.findViewById(R.id.fWindow).performClick();
		assertNull("window setting off", ringer(AudioManager.RINGER_MODE_VIBRATE));
		main.findViewById(R.id.fWindow).performClick();

		ringer(AudioManager.RINGER_MODE_NORMAL);
		Ui.tap(main, R.string.start);
		assertNull("timer running", ringer(AudioManager.RINGER_MODE_VIBRATE));
	}

	@Test
	public void normalRingerCancelsTheTimer() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Ui.tap(main, R.string.start);
		AudioActivity popUp = Robolectric.buildActivity(AudioActivity.class).setup().get();

		ringer(AudioManager.RINGER_MODE_NORMAL);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(1));
		// FLAG_NO_CREATE yields null when no matching PendingIntent exists, so null shows that the
		// request-code 1010 alarm intent was cancelled.
		assertNull(PendingIntent.getBroadcast(app, 1010, new Intent(app, AudioAlarmBroadcast.class),
				PendingIntent.FLAG_NO_CREATE));
		assertEquals(app.getString(R.string.notRunning), ((TextView) main.findViewById(R.id.fStatus)).getText().toString());
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void volumeKeysSetTheAutoVolume() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		SeekBar level = main.findViewById(R.id.sAutoVolume);
		int manual = level.getProgress();
		// With auto volume off, the change still updates DEFAULT_VOLUME, but the bar keeps its
		// manual level.
		volume(2, 5);
		assertEquals(5, VolumeChangedReceiver.DEFAULT_VOLUME);
		assertEquals("auto volume off: the bar stays", manual, level.getProgress());

		main.findViewById(R.id.fAutoVolume).performClick();
		// _isRunning is cleared so the earlier change no longer blocks the next one.
		VolumeChangedReceiver._isRunning = false;
		volume(5, 6);
		assertEquals("auto volume on: the bar follows", 6, level.getProgress());
		volume(6, 3);
		// A decrease right after a change is ignored and leaves 6.
		assertEquals("a decrease right after a change", 6, VolumeChangedReceiver.DEFAULT_VOLUME);
		VolumeChangedReceiver._isRunning = false;
		// A change to zero is ignored even with the block cleared.
		volume(6, 0);
		assertEquals("zero", 6, VolumeChangedReceiver.DEFAULT_VOLUME);
		// No reset is made here, yet the decrease is taken, so the ignored zero change did not set
		// the block again.
		volume(6, 3);
		assertEquals("a decrease once the ban is over", 3, VolumeChangedReceiver.DEFAULT_VOLUME);
	}
}
