/*
 * Shows a popup where the user picks how long the ringer stays off, then either starts that timer
 * or dismisses itself. An AudioController turns the seek bar position into minutes, and every bar
 * change rebuilds a styled label with the duration and the end time. Pressing start runs the
 * controller and closes the popup. A local receiver registered in init for the "sendCommand"
 * action lets other components reach this screen, and onDestroy unregisters it. Every exit goes
 * through closeWindow, so the same slide animation plays each time.
 */
package com.selsarix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

public class AudioActivity extends Activity implements IClick {
	private SeekBar _seekBar;
	private AudioController _audio;
	private TextView _remaining;
	
	/**
	 * Receives commands broadcast on the local "sendCommand" action, such as the "finish_app"
	 * command RingerChangedReceiver sends when the ringer returns to normal.
	 */
	private BroadcastReceiver sendCommandReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			  String action = intent.getStringExtra("command"); 
			  if(action == "finish_app"){
				  closeWindow();
			  }
		  }
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//hide title
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before content is added, otherwise the framework throws,
		// so it sits ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
		
		init();
		
		//set context in to logging
		LogFile.setContext(this.getApplicationContext());
	}
	@Override
	protected void onDestroy() {
	   	 // Unregisters the receiver added in init, so the local broadcast manager stops holding
	   	 // this finished activity.
	   	 LocalBroadcastManager.getInstance(this).unregisterReceiver(sendCommandReceiver);
	     super.onDestroy();
	}
	
	@Override 
	public void start(View view){
		// Silences the ringer and schedules the alarm using the minutes last set from the seek
		// bar, then closes the popup.
		_audio.run();
		closeWindow();
	}

	@Override
	public void clickLayout(View v) {}

	/**
	 * Opens the full settings screen and closes this popup.
	 */
	public void openSettings(View view) {
		Intent intent = new Intent(this, Main.class);
		startActivity(intent);
		
		closeWindow();
	}
	
	private void init() {
		setContentView(R.layout.activity_main);
		
		  // Get global communication.
	       LocalBroadcastManager.getInstance(this).registerReceiver(sendCommandReceiver,new IntentFilter("sendCommand")); 
		
		_seekBar = (SeekBar) findViewById(R.id.seekBar);
		_audio = new AudioController(getApplicationContext());
		_remaining = (TextView) findViewById(R.id.remaining);
		
		initSeekBar();
	}
	
	private void initSeekBar() {
		// Seeds the controller from the bar's starting position so the label is right before any
		// touch; for example, progress 3 gives 60 minutes.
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
	
	/**
	 * Builds prefix + duration + until-part + end time, then colours and enlarges only the
	 * duration and the end time. The offsets are running sums of the piece lengths. With a 15-char
	 * prefix, a 10-char duration and a 7-char until-part, the duration spans 15..25 and the
	 * five-char HH:mm time spans 32..37.
	 */
	private void setRemaining() {
		String remains = _audio.getRemainsTime();
		String time = _audio.getTime();
		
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
		 
		SpannableStringBuilder sb = new SpannableStringBuilder(str);
		sb.setSpan(new ForegroundColorSpan(Color.rgb(0,0,0)), fc_r_start, fc_r_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		// The span flags only matter if text is later inserted at a span edge, which this string,
		// built once and set, never gets.
		sb.setSpan(new RelativeSizeSpan(1.5f), fc_r_start, fc_r_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		sb.setSpan(new ForegroundColorSpan(Color.rgb(0,0,0)), fc_t_start, fc_t_end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(new RelativeSizeSpan(1.5f), fc_t_start, fc_t_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		_remaining.setText(sb);
	}

	@Override
	public void end(View view) {
		closeWindow();
	}
	
	/**
	 * overridePendingTransition must follow finish() for the animation to apply to this closing.
	 */
	public void closeWindow() {
		finish();
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}

	/**
	 * Like end, this only closes the window.
	 */
	public void clickBackground(View view) {
		closeWindow();
	}
	
}
