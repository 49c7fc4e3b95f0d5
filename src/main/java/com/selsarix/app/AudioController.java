/*
 * Starts the mute timer: it turns a seek bar step into minutes, switches the ringer to vibrate and
 * schedules AudioAlarmBroadcast through AlarmManager to restore audio after that many minutes.
 * Callers set the minutes with setMinutesFromSeekBar before calling run, getRemainsTime or
 * getTime, since all three read that stored value. The alarm's pending intent uses request code
 * 1010 and the notification uses id 1, the same values Main and RingerChangedReceiver use to
 * detect or clear the timer.
 */
package com.selsarix.app;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

public class AudioController {
	private AudioManager _audio;
	private Context _context;
	private PendingIntent _pi;
	private AlarmManager _am;
	/**
	 * Timer length in minutes; 0 until setMinutesFromSeekBar is called.
	 */
	private int _minutes;
	private SharedPreferences _settings;

	public AudioController(Context context) {
		_audio = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		_context = context;
		_settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public AudioManager getAudio() {
		return _audio;
	}

	public void setMinutesFromSeekBar(int progress) {
		this._minutes = getValueFromSeekBar(progress);
	}

	public int getMinutes() {
		return _minutes;
	}

	public void run() {
		String text = String.format("%s %s %s %s %s.",
				_context.getString(R.string.audioOff),
				_context.getString(R.string.action_for),
				getRemainsTime(),
				_context.getString(R.string.until), getTime());

		Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();

		LogFile.w("Audio off until " + getTime() + " for " + getRemainsTime()
				+ " VolumeLevel: " + String.valueOf(VolumeChangedReceiver.DEFAULT_VOLUME));

		if (_settings.getBoolean("notification", true)) {
			createNotification();
		}

		// calculate minutes in milisecond
		long millisInFuture = this.getMinutes() * 60 * 1000;

		// turn off audio
		this.getAudio().setRingerMode(AudioManager.RINGER_MODE_VIBRATE);

		_am = (AlarmManager) _context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(_context, AudioAlarmBroadcast.class);
		intent.putExtra("time", getRemainsTime());
		// Extras take no part in pending intent matching, so this is the same pending intent found
		// elsewhere by request code 1010 and the AudioAlarmBroadcast component;
		// FLAG_UPDATE_CURRENT refreshes its time extra.
		_pi = PendingIntent.getBroadcast(_context, 1010, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		try {
			// Cancelling first means starting again leaves only one pending alarm for this intent.
			_am.cancel(_pi);
		} catch (Exception e) {
			Log.e("VolumeChange", e.getMessage());
		}
		// RTC_WAKEUP counts in wall-clock time and wakes the device, so the alarm fires even while
		// it sleeps.
		_am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ millisInFuture, _pi);
	}

	/**
	 * Posts an ongoing, non-dismissible notification with id 1 that opens Main when tapped.
	 */
	public void createNotification() {
		Intent resultIntent = new Intent(_context, Main.class);

		PendingIntent resultPendingIntent = PendingIntent.getActivity(_context,
				0, resultIntent, 0);

		// mId allows you to update the notification later on.
		int id = 1;

		NotificationManager mNotifyManager = (NotificationManager) _context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				_context)
				.setContentTitle(
						String.format("%s %s %s",
								_context.getString(R.string.audioOff),
								_context.getString(R.string.until), getTime()))
				.setContentIntent(resultPendingIntent)
				.setSmallIcon(R.drawable.notif_logo).setOngoing(true)
				.setContentText(_context.getString(R.string.notification_context))
				.setAutoCancel(false).setWhen(0);
		mNotifyManager.notify(id, mBuilder.build());
	}

	public String getRemainsTime() {
		// Whole hours show as hours, anything else as total minutes: 60 gives "1" with the hour
		// string, 120 gives "2" with the hours string, 90 gives "90" with the minutes string.
		int hours = this.getMinutes() / 60;
		int minutes = this.getMinutes() % 60;

		if (minutes == 0) {
			return String.valueOf(hours)
					+ " "
					+ ((hours > 1) ? _context.getString(R.string.hours)
							: _context.getString(R.string.hour));
		} else {
			return String.valueOf(this.getMinutes()) + " "
					+ _context.getString(R.string.minutes);
		}
	}

	/**
	 * Returns the end time as 24-hour HH:mm; it wraps past midnight, so 23:30 plus 60 minutes
	 * gives 00:30.
	 */
	public String getTime() {
		Calendar now = Calendar.getInstance();
		Calendar tmp = (Calendar) now.clone();
		tmp.add(Calendar.MINUTE, this.getMinutes());
		return String.format("%02d:%02d", tmp.get(Calendar.HOUR_OF_DAY),
				tmp.get(Calendar.MINUTE));
	}

	/**
	 * Maps steps 0..9 to 15, 30, 45, 60, 90, 120, 180, 240, 360 and 480 minutes; any other step
	 * returns 0.
	 */
	public int getValueFromSeekBar(int value) {
		int minutes = 0;

		switch (value) {
		case 0:
			minutes = 15;
			break;
		case 1:
			minutes = 30;
			break;
		case 2:
			minutes = 45;
			break;
		case 3:
			minutes = 60;
			break;
		case 4:
			minutes = 90;
			break;
		case 5:
			minutes = 120;
			break;
		case 6:
			minutes = 180;
			break;
		case 7:
			minutes = 240;
			break;
		case 8:
			minutes = 360;
			break;
		case 9:
			minutes = 480;
			break;
		}

		return minutes;
	}
}
