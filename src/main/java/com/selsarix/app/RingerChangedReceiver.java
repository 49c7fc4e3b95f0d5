/*
 * Reacts to ringer mode changes: a switch from normal to vibrate or silent while no timer runs
 * opens AudioActivity as a pop-up, and a switch back to normal clears the timer's notification and
 * pending intent and tells Main through a local "finish_app" broadcast. The previous mode is kept
 * in the "settings" preferences under prev_ringer_mode.
 */
package com.selsarix.app;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class RingerChangedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(
				android.media.AudioManager.RINGER_MODE_CHANGED_ACTION)) {
			int ringerMode = intent.getIntExtra(
					android.media.AudioManager.EXTRA_RINGER_MODE,
					AudioManager.RINGER_MODE_NORMAL);
			
			//получаем настройки приложения
			SharedPreferences _settings = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
			// Read before being overwritten below, so the later check compares against the mode
			// before this change; it defaults to normal.
			int prev_ringer_mode = _settings.getInt("prev_ringer_mode", AudioManager.RINGER_MODE_NORMAL);
			
			Log.d("RINGER MODE", String.valueOf(prev_ringer_mode));
			
			SharedPreferences.Editor editor = _settings.edit();
			  editor.putInt("prev_ringer_mode", ringerMode);
			editor.commit();
			
			if(ringerMode == AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_SILENT ){
				// A timer counts as running only if the pending intent with request code 1010
				// exists; FLAG_NO_CREATE returns null otherwise.
				Boolean status = PendingIntent.getBroadcast(
						context, 1010, 
						new Intent(context, AudioAlarmBroadcast.class), 
						PendingIntent.FLAG_NO_CREATE) != null;
				
				//таймер не запущен
				if(!status){
					//проверка блокировки
					KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
					boolean locked = myKM.inKeyguardRestrictedInputMode();
					
					// The pop-up needs the window option on (default true), an unlocked screen and
					// a change coming from normal, so going from vibrate to silent does not open
					// it again.
					if(_settings.getBoolean("window", true) == true && !locked
							&& prev_ringer_mode == AudioManager.RINGER_MODE_NORMAL){
						Intent popUpIntent = new Intent(context, AudioActivity.class);
						// Starting an activity from a receiver's context needs NEW_TASK;
						// CLEAR_TASK starts the pop-up in a fresh task.
						popUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(popUpIntent);
					}
				}
			}
			// This also covers the switch AudioAlarmBroadcast makes when the timer ends, when that
			// change is delivered here, so a finished timer's pending intent is cancelled and Main
			// shows it as stopped.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
				//turn off timer and close main window
				//mId allows you to update the notification later on.
			    int id = 1;

			    NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				
				mNotifyManager.cancel(id);
				
				PendingIntent.getBroadcast(context, 1010 , 
				        new Intent(context, AudioAlarmBroadcast.class), 
				        PendingIntent.FLAG_UPDATE_CURRENT).cancel();
				
				Intent intentBroadcast = new Intent("sendCommand");
					 intentBroadcast.putExtra("command", "finish_app");
				  
					 // Broadcast event for Main Activity
					 LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);
			}
		}
	}
}
