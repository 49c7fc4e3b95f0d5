/*
 * Listens for ring-stream volume broadcasts, stores the new level in a static field and forwards
 * it as a local "sendCommand" broadcast with command "new_volume". After each forwarded change,
 * banAction sets a shared flag that makes onReceive drop changes that do not raise the volume,
 * until a timer clears the flag.
 */
package com.selsarix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class VolumeChangedReceiver extends BroadcastReceiver {
    public static int DEFAULT_VOLUME = 2;
    /**
     * Volatile because the timer thread clears it while broadcasts read it.
     */
    public static volatile boolean _isRunning = false;
    /**
     * Daemon timer, so its thread does not keep the process alive.
     */
    private static final Timer _banTimer = new Timer(true);
    private static TimerTask _banTask;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")
                && intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0) == AudioManager.STREAM_RING) {
            int prevVol = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
            final int newVol = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            // && binds before ||, so a level of zero or below is dropped at any time. While
            // banned, only increases pass: 5 to 4 is dropped, 4 to 6 is forwarded.
            if(_isRunning && newVol <= prevVol || newVol <= 0)
                return;
            // Must be set before sendBroadcast, which reads this field for the "volume" extra.
            DEFAULT_VOLUME = newVol;
            sendBroadcast(context);
            // Each forwarded change restarts the ban window.
            banAction();
        }
    }

    private void sendBroadcast(Context context) {
        Intent intentBroadcast = new Intent("sendCommand");
        intentBroadcast.putExtra("command", "new_volume");
        intentBroadcast.putExtra("volume", DEFAULT_VOLUME);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);
    }

    // Ignores volume decreases for a while after a change has been handled
    public static synchronized void banAction() {
        _isRunning = true;
        int in13seconds = 13000;
        // One shared Timer; a new ban cancels the pending one, so the flag clears 13000 ms after the last change.
        if(_banTask != null)
            _banTask.cancel();
        _banTask = new TimerTask() {
            @Override
            public void run() {
                _isRunning = false;
            }
        };
        _banTimer.schedule(_banTask, in13seconds);
    }
}
