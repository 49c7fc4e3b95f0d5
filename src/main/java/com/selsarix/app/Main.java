/*
 * Main screen of the mute timer: a seek bar picks the duration, start hands it to AudioController,
 * and stop clears the timer. It also shows and persists three options (auto volume, notification,
 * pop-up window) and a manual ring volume in the "settings" preferences that the receivers read.
 * Whether a timer runs is read on each resume from whether the pending intent with request code
 * 1010 exists, and is also updated by "sendCommand" local broadcasts, such as the "finish_app"
 * that RingerChangedReceiver sends when the ringer returns to normal.
 */
package com.selsarix.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class Main extends Activity implements IClick {
	public static final String APP_ID = "com.selsarix.app";
	private SeekBar _seekBar, _seekAuto;
	private AudioController _audio;
	private TextView _remaining;
	private ImageButton _close, _bSettings, _stop;
	private TextView _run;
	private Boolean _isRunning, _settingAuto, _settingNotification,_settingWindow;
	private CheckBox _checkboxAuto, _checkboxNotification, _checkboxWindow;
	private LinearLayout _linearAuto, _linearNotification, _linearWindow;
	private SharedPreferences _settings;
	private SharedPreferences.Editor _editor;
	private Integer _settingVolume;
	
	/**
	 * Handles local "sendCommand" broadcasts: "new_volume" moves the auto volume bar only while
	 * auto volume is checked, and "finish_app" marks the timer as stopped. It is registered in
	 * init and unregistered in onDestroy.
	 */
	private BroadcastReceiver sendCommandReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  String action = intent.getStringExtra("command"); 
			  if(action == "new_volume"){
				  Integer volume = intent.getIntExtra("volume", 0);
				  
				  if(_checkboxAuto.isChecked()){
					  _seekAuto.setProgress(volume);
				  }
			  }
			  
			  if(action == "finish_app"){
				  setRunningStatus(false);
			  }
		  }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	protected void onDestroy() {
	   	 super.onDestroy();
	   	 LocalBroadcastManager.getInstance(this).unregisterReceiver(sendCommandReceiver);
	}
	
	private void init() {
		setContentView(R.layout.activity_settings);
		
		//remove close button
		_close = (ImageButton) findViewById(R.id.cancel);
		_close.setEnabled(false);
		// Alpha 0 hides the close button while keeping its layout space; disabling it stops
		// clicks.
		_close.setAlpha(0);
		
		_seekBar = (SeekBar) findViewById(R.id.seekBar);
		// The controller must exist before initSeekBar and initSettings, which both use it.
		_audio = new AudioController(this);
		_remaining = (TextView) findViewById(R.id.remaining);
		_run = (TextView) findViewById(R.id.fStatus);
		_stop = (ImageButton) findViewById(R.id.stopButton);

		_checkboxNotification = (CheckBox) findViewById(R.id.fNotification);
		_checkboxWindow = (CheckBox) findViewById(R.id.fWindow);
		
		_checkboxAuto = (CheckBox) findViewById(R.id.fAutoVolume);
		_seekAuto = (SeekBar) findViewById(R.id.sAutoVolume);
		
		//layout for settings
		_linearAuto = (LinearLayout) findViewById(R.id.layout_auto_volume);
		_linearNotification = (LinearLayout) findViewById(R.id.layout_notification);
		_linearWindow = (LinearLayout) findViewById(R.id.layout_window);
		
		//hidden button to open settings
		_bSettings = (ImageButton) findViewById(R.id.settings);
		_bSettings.setVisibility(View.GONE);
		
		initSeekBar();
		initSettings();
		   // Get global communication.
       LocalBroadcastManager.getInstance(this).registerReceiver(sendCommandReceiver,new IntentFilter("sendCommand")); 
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// FLAG_NO_CREATE returns null when no matching pending intent exists, so a non-null result
		// means a timer was started and its pending intent not yet cancelled.
		setRunningStatus(PendingIntent.getBroadcast(this, 1010, 
				new Intent(this, AudioAlarmBroadcast.class), 
				PendingIntent.FLAG_NO_CREATE) != null);
	}
	
	private void initSettings() {
		//init settings
		_settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		_editor = _settings.edit();
		
		_settingNotification = _settings.getBoolean("notification", true);
		_settingAuto = _settings.getBoolean("autoVolume", false);
		_settingWindow = _settings.getBoolean("window", true);
		_settingVolume = _settings.getInt("volume", _audio.getAudio().getStreamMaxVolume(AudioManager.STREAM_RING));
		
		_checkboxNotification.setChecked(_settingNotification);
		_checkboxAuto.setChecked(_settingAuto);
		_checkboxWindow.setChecked(_settingWindow);
		
		// Disabled options are dimmed to 30% opacity; the checkbox listeners below restore full
		// opacity when checked.
		if(!_settingNotification){
			_linearNotification.setAlpha((float) 0.3);	
		}
		
		if(!_settingAuto){
			_linearAuto.setAlpha((float) 0.3);	
		}
		
		if(!_settingWindow){
			_linearWindow.setAlpha((float) 0.3);	
		}
		
		
		//change volume level for default seekbar when auto volume enabled
		_seekAuto.setMax(_audio.getAudio().getStreamMaxVolume(AudioManager.STREAM_RING));
		// With auto volume on, the bar only displays DEFAULT_VOLUME and cannot be dragged. These
		// setProgress calls run before the bar's listener is attached, so they write nothing to
		// preferences.
		if(_settingAuto){
			_seekAuto.setEnabled(false);
			_seekAuto.setProgress(VolumeChangedReceiver.DEFAULT_VOLUME);
		}else{
			_seekAuto.setProgress(_settingVolume);
		}
		
		
		//event on checkbox click
		_checkboxAuto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_seekAuto.setEnabled(!isChecked);
				
				_editor.putBoolean("autoVolume", isChecked);
				_editor.commit();
				
				_linearAuto.setAlpha(isChecked ? 1 : (float) 0.3);
				
				// The bar's listener saves only while auto is unchecked, so showing DEFAULT_VOLUME
				// here never overwrites the saved manual level; unchecking puts that saved level
				// back on the bar.
				if(isChecked){
					_seekAuto.setProgress(VolumeChangedReceiver.DEFAULT_VOLUME);
				}else{
					_seekAuto.setProgress(_settingVolume);
				}
			}
		});
		
		//dim the notification setting when unchecked
		_checkboxNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_linearNotification.setAlpha(isChecked ? 1 : (float) 0.3);
				
				_editor.putBoolean("notification", isChecked);
				_editor.commit();
			}
		});
		
		//dim the window setting when unchecked
		_checkboxWindow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				_linearWindow.setAlpha(isChecked ? 1 : (float) 0.3);
				
				_editor.putBoolean("window", isChecked);
				_editor.commit();
			}
		});
		
		//Change seekbar progress, event
		_seekAuto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int volume, boolean fromUser) {
				if(!_checkboxAuto.isChecked()){
					// Keeps the in-memory copy in step with the stored value so unchecking auto
					// volume restores the latest manual level.
					_settingVolume = volume;
					
					_editor.putInt("volume", volume);
					_editor.commit();
				}
			}
		});
	}
	
	/**
	 * Only the running case sets the text colour; the stopped case leaves whatever colour was last
	 * set.
	 */
	public void setRunningStatus(boolean isRunning) {
		_isRunning = isRunning;
		
		if(_isRunning){
			_run.setText(getString(R.string.isRunning));
			_run.setTextColor(getResources().getColor(R.color.white));
			_stop.setVisibility(View.VISIBLE);
		}else{
			_run.setText(getString(R.string.notRunning));
			_stop.setVisibility(View.GONE);
		}
	}
	
	private void initSeekBar() {
		// Seeds the minutes from the bar's initial position so the remaining text is correct
		// before the user moves it.
		_audio.setMinutesFromSeekBar(_seekBar.getProgress());
		setRemaining();
		//Change seekbar progress, event
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				_audio.setMinutesFromSeekBar(progress);
				setRemaining();
			}
		});
	}
	
	private void setRemaining() {
		String remains = _audio.getRemainsTime();
		String time = _audio.getTime();
		
		// The text is start, remains, until and time in that order, and the span offsets below are
		// running sums of their lengths: a 14-char start and a 10-char remains put the first span
		// at 14..24, and with a 7-char until the five-char HH:mm time spans 31..36.
		String sStart = String.format("%s %s \n", getString(R.string.audioOff).toUpperCase(), getString(R.string.action_for).toUpperCase());
		String sUntil = String.format(" %s ", getString(R.string.until).toUpperCase());
		
		//first color start index
		int fc_r_start = sStart.length();
		//firt color end index
		int fc_r_end = sStart.length() + remains.length();
		
		//second color start index
		int fc_t_start = sStart.length() + remains.length() + sUntil.length();
		//second color end index
		int fc_t_end = sStart.length() + remains.length() + sUntil.length() + time.length();
		
		String str = sStart + remains + sUntil + time;
		 
		// Both the duration and the end time are drawn black at 1.5 times the base text size.
		SpannableStringBuilder sb = new SpannableStringBuilder(str);
		sb.setSpan(new ForegroundColorSpan(Color.rgb(0,0,0)), fc_r_start, fc_r_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(1.5f), fc_r_start, fc_r_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		sb.setSpan(new ForegroundColorSpan(Color.rgb(0,0,0)), fc_t_start, fc_t_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(1.5f), fc_t_start, fc_t_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_remaining.setText(sb);
	}

	@Override
	public void end(View view) {}

	@Override 
	public void start(View view){
		// run creates the pending intent, so the status can be set straight away without the check
		// onResume does.
		_audio.run();
		setRunningStatus(true);
	}

	@Override
	public void clickLayout(View v) {}

	public void openSettings(View view) {
		
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	public void clickShare(View view){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_body));
		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_title)));
	}
	
	// returns true when the activity could be started
	private boolean startPlayStore(Intent aIntent) {
	    // An ActivityNotFoundException yields false so the caller can try its next option.
	    boolean _is_started = false;
	    try {
	      startActivity(aIntent);
	      _is_started = true;
	    } catch(ActivityNotFoundException e) {
	    }
	    return _is_started;
	}
	
	public void clickRate(View view){  
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.selsarix.app"));
	    // Tries the store app's market scheme first, then the web listing, and shows an error only
	    // when neither can be opened.
	    if(startPlayStore(intent) == false) {
	      intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.selsarix.app"));
	      if(startPlayStore(intent) == false) {
	        Toast.makeText(this, getString(R.string.market_error), Toast.LENGTH_SHORT).show();
	      }
	    }
	}

	
	 public void clickDonate(View view) {
		}
	 
	 //cancel timer
	 public void stopTimer(View view){
		// mId allows you to update the notification later on.
	    int id = 1;

	    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Id 1 matches AudioController's notification, so this removes the ongoing "audio off"
		// notice.
		mNotifyManager.cancel(id);
		
		// With request code 1010 and the same component this returns the timer's pending intent
		// (or creates one), and cancelling it makes later FLAG_NO_CREATE checks in onResume and
		// RingerChangedReceiver report no timer.
		PendingIntent.getBroadcast(getApplicationContext(), 1010 , 
		        new Intent(getApplicationContext(), AudioAlarmBroadcast.class), 
		        PendingIntent.FLAG_UPDATE_CURRENT).cancel();
		
		setRunningStatus(false);
	 }
}
