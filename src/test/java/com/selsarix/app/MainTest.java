/*
 * Robolectric tests for the Main settings screen. Each test builds a fresh activity through
 * open(), drives its views, and checks the visible text and alpha, the "settings" preferences, and
 * the intents or toasts the screen produces. Values written by one Main instance are read back by
 * the next open(), and that is how persistence is checked. Duration labels are compared against
 * the wall-clock end time that assertRemaining derives.
 */
package com.selsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The settings screen: duration, saved settings, share, rate and back. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Shared application context; the "settings" preferences are read directly to check what Main
	 * stored, without going through its views.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences saved = app.getSharedPreferences("settings", Context.MODE_PRIVATE);

	/**
	 * setup() takes the activity through creation to a resumed, visible state, so views are
	 * inflated and their listeners attached before a test touches them.
	 */
	private static Main open() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Current time plus the given minutes as 24-hour HH:mm with leading zeros. Calendar.add
	 * carries past midnight, so at 23:50 with 15 minutes the result is "00:05".
	 */
	private static String clock(int minutes) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
	}

	/**
	 * The expected end time is computed once before reading the view and once after it, so the
	 * check still passes if the minute turns over between the two. The failure message is the
	 * actual text.
	 */
	private static void assertRemaining(TextView remaining, String duration, int minutes) {
		String before = clock(minutes);
		String text = remaining.getText().toString();
		String prefix = "AUDIO OFF FOR \n" + duration + " UNTIL ";
		assertTrue(text, text.equals(prefix + before) || text.equals(prefix + clock(minutes)));
	}

	@Test
	public void opensWithDurationAndSettings() {
		Main main = open();
		TextView remaining = main.findViewById(R.id.remaining);
		// With nothing saved, the screen opens on a 15-minute duration.
		assertRemaining(remaining, "15 minutes", 15);
		assertEquals(app.getString(R.string.notRunning), ((TextView) main.findViewById(R.id.fStatus)).getText());
		assertEquals(View.GONE, main.findViewById(R.id.stopButton).getVisibility());
		assertTrue(((CheckBox) main.findViewById(R.id.fNotification)).isChecked());
		assertTrue(((CheckBox) main.findViewById(R.id.fWindow)).isChecked());
		assertFalse(((CheckBox) main.findViewById(R.id.fAutoVolume)).isChecked());
		// The auto volume row is dimmed to 0.3 alpha while its box is unchecked.
		assertEquals(0.3f, main.findViewById(R.id.layout_auto_volume).getAlpha(), 0.01);
		// With no saved level, both the bar's range and its position equal the ring stream
		// maximum.
		int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_RING);
		SeekBar level = main.findViewById(R.id.sAutoVolume);
		assertEquals(max, level.getMax());
		assertEquals(max, level.getProgress());

		SeekBar duration = main.findViewById(R.id.seekBar);
		// These assertions pin bar step 3 to "1 hour" and step 9 to "8 hours", and the label
		// updates as soon as progress changes.
		duration.setProgress(3);
		assertRemaining(remaining, "1 hour", 60);
		duration.setProgress(9);
		assertRemaining(remaining, "8 hours", 480);
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		// DEFAULT_VOLUME is static and process-wide. Setting it to 5 lets the auto level be told
		// apart from the manual level 3 later in the test.
		VolumeChangedReceiver.DEFAULT_VOLUME = 5;
		Main main = open();
		SeekBar level = main.findViewById(R.id.sAutoVolume);
		// Moving the bar stores "volume" at once; no separate save step is needed.
		level.setProgress(3);
		assertEquals(3, saved.getInt("volume", 0));
		main.findViewById(R.id.fAutoVolume).performClick();
		main.findViewById(R.id.fNotification).performClick();
		main.findViewById(R.id.fWindow).performClick();
		assertTrue(saved.getBoolean("autoVolume", false));
		assertFalse(saved.getBoolean("notification", true));
		assertFalse(saved.getBoolean("window", true));
		// Toggling the three boxes leaves the saved manual level untouched.
		assertEquals(3, saved.getInt("volume", 0));

		// A second instance reads the same preferences, so what it shows proves what was stored.
		main = open();
		level = main.findViewById(R.id.sAutoVolume);
		assertTrue(((CheckBox) main.findViewById(R.id.fAutoVolume)).isChecked());
		assertEquals(1f, main.findViewById(R.id.layout_auto_volume).getAlpha(), 0.01);
		// With auto volume checked, the bar is disabled and shows DEFAULT_VOLUME (5) instead of
		// the saved manual 3.
		assertFalse(level.isEnabled());
		assertEquals(5, level.getProgress());
		assertFalse(((CheckBox) main.findViewById(R.id.fNotification)).isChecked());
		assertEquals(0.3f, main.findViewById(R.id.layout_notification).getAlpha(), 0.01);
		assertFalse(((CheckBox) main.findViewById(R.id.fWindow)).isChecked());
		assertEquals(0.3f, main.findViewById(R.id.layout_window).getAlpha(), 0.01);

		main.findViewById(R.id.fAutoVolume).performClick();
		assertTrue(level.isEnabled());
		assertEquals("unchecking restores the manual level", 3, level.getProgress());
		assertEquals(0.3f, main.findViewById(R.id.layout_auto_volume).getAlpha(), 0.01);

		// With the notification setting off, starting the timer posts nothing under id 1.
		Ui.tap(main, R.string.start);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull("notification setting off", shadowOf(notifications).getNotification(1));
	}

	@Test
	public void shareOpensAChooser() {
		Main main = open();
		Ui.tap(main, R.string.share);
		// The share tap starts a chooser that wraps a send intent carrying the share text.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.share_title), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.share_body), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Registers an arbitrary activity for a view intent with exactly this URI, so that only this
	 * URI resolves from now on.
	 */
	private void handles(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store";
		info.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	@Test
	public void rateOpensTheStoreAppThenTheWebPageThenAToast() {
		// With checkActivities on, starting an intent that nothing resolves fails. The first tap,
		// with nothing registered, therefore records no start and ends in the market_error toast.
		shadowOf(app).checkActivities(true);
		Main main = open();
		Ui.tap(main, R.string.rate);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(app.getString(R.string.market_error), ShadowToast.getTextOfLatestToast());

		// Once the web page resolves but the market URI still does not, the tap opens the https
		// page.
		handles("https://play.google.com/store/apps/details?id=com.selsarix.app");
		Ui.tap(main, R.string.rate);
		assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());

		// Once the market URI also resolves, it is preferred over the web page.
		handles("market://details?id=com.selsarix.app");
		Ui.tap(main, R.string.rate);
		assertEquals("market://details?id=com.selsarix.app", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backClosesTheScreen() {
		Main main = open();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
