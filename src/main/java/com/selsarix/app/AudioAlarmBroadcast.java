/*
 * Runs when the mute timer's alarm fires: it sets the ringer back to normal at a chosen ring
 * volume, then gives feedback by toast, a 1.5-second vibration and a notification, and logs the
 * end. The volume comes from the "settings" preferences that Main writes, either the auto value or
 * the saved manual level.
 */
package com.selsarix.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class AudioAlarmBroadcast extends BroadcastReceiver {
	private AudioManager _am;
	private int _defaultVolumeLevel;
	private SharedPreferences _settings;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		_am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		_settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		
		//set default sound
		if(_settings.getBoolean("autoVolume", false) == true){
			//use VolumeChangedReceiver.DEFAULT_VOLUME when it is within the ring stream range
			if(VolumeChangedReceiver.DEFAULT_VOLUME> 0
					&& VolumeChangedReceiver.DEFAULT_VOLUME <= _am.getStreamMaxVolume(AudioManager.STREAM_RING)){
				_defaultVolumeLevel = VolumeChangedReceiver.DEFAULT_VOLUME;
			}else{
				_defaultVolumeLevel = _am.getStreamMaxVolume(AudioManager.STREAM_RING);
			}
		}else{
			// With auto volume off the saved manual level is used, or the ring stream's maximum
			// when none was saved.
			_defaultVolumeLevel = _settings.getInt("volume", _am.getStreamMaxVolume(AudioManager.STREAM_RING));
		}
		
		//turn on audio
		_am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// Flag 0 sets the level without showing the system volume panel.
		_am.setStreamVolume(AudioManager.STREAM_RING, _defaultVolumeLevel, 0);
		
		//toast message
		Toast.makeText(context, "Audio is on.", Toast.LENGTH_SHORT).show();
		
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(1500);
		
		//Notification
		int id = 1;
		NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
		    .setSmallIcon(R.drawable.logo)
		    .setContentTitle("Audio on")
		    .setContentText("Volume Changer :)")
		    .setOngoing(false)
		    .setAutoCancel(true)
		    .setProgress(0, 0, false);
		mNotifyManager.notify(id, mBuilder.build());
		
		//set context in to logging
		LogFile.setContext(context);
		// The "time" extra is the duration text AudioController put in the alarm intent when the
		// timer started.
		LogFile.w("Audio finished. " + intent.getStringExtra("time") + "\n");
	}
	
}
