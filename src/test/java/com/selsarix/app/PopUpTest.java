/*
 * Tests for the AudioActivity pop-up, built with new-task and clear-task flags. They check the
 * slide-in animation, the duration label following the bar, that start schedules one alarm, and
 * which taps close the pop-up or leave it open.
 */
package com.selsarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pop-up, started as RingerChangedReceiver starts it. */
@RunWith(RobolectricTestRunner.class)
public class PopUpTest {
	private static AudioActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
	}

	/**
	 * The first child of the content frame is the layout root, which acts as the background; its
	 * own first child is the dialog that sits on top of it.
	 */
	private static ViewGroup background(AudioActivity popUp) {
		return (ViewGroup) ((ViewGroup) popUp.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void popUpStartsTheTimerAndCloses() {
		AudioActivity popUp = open();
		assertEquals(R.anim.slide_in, shadowOf(popUp).getPendingTransitionEnterAnimationResourceId());
		TextView remaining = popUp.findViewById(R.id.remaining);
		assertTrue(remaining.getText().toString().startsWith("AUDIO OFF FOR \n15 minutes UNTIL "));
		((SeekBar) popUp.findViewById(R.id.seekBar)).setProgress(3);
		assertTrue(remaining.getText().toString().startsWith("AUDIO OFF FOR \n1 hour UNTIL "));

		// Start schedules exactly one alarm and also finishes the pop-up.
		Ui.tap(popUp, R.string.start);
		AlarmManager alarms = (AlarmManager) popUp.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertTrue(popUp.isFinishing());
	}

	@Test
	public void closeBackgroundDialogAndSettings() {
		AudioActivity popUp = open();
		popUp.findViewById(R.id.cancel).performClick();
		assertTrue("close", popUp.isFinishing());

		popUp = open();
		// A tap on the dialog must not reach the background's close handler.
		background(popUp).getChildAt(0).performClick();
		assertFalse("a tap on the dialog", popUp.isFinishing());
		background(popUp).performClick();
		assertTrue("a tap on the background", popUp.isFinishing());

		popUp = open();
		// Settings opens Main and then closes the pop-up.
		popUp.findViewById(R.id.settings).performClick();
		assertEquals(Main.class.getName(), shadowOf(popUp).getNextStartedActivity().getComponent().getClassName());
		assertTrue("settings", popUp.isFinishing());
	}
}
