/*
 * Starts the app's launcher activity under Robolectric and prints a plain-text outline of what its
 * screen shows. launch() asks the package manager for the launch intent of Main.APP_ID, loads the
 * class the intent names as an Activity subclass, drives it through setup and prints its title.
 * print then walks the content view depth-first. It writes one line per visible checkbox,
 * non-empty text, image button or seek bar, with markers for disabled and dimmed views.
 */
package com.selsarix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric is the host. Asks the package manager for the launcher activity that the
 * manifest declares, starts it and prints what its screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		// getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
		// and the next line then fails with a NullPointerException.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(Main.APP_ID);
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start and resume and makes the window visible, which print needs
		// because isShown is false for views whose window is not shown.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("== " + type.getSimpleName() + " (" + activity.getTitle() + ")");
		print(activity.findViewById(android.R.id.content), "");
	}

	private static void print(View view, String dim) {
		// isShown is false if this view or any ancestor is not visible, so a hidden group skips
		// its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// The dimmed marker is inherited: once a group's alpha is below 1, such as 0.3, every
		// descendant prints " (dimmed)". Otherwise the parent's marker is kept.
		dim = view.getAlpha() < 1 ? " (dimmed)" : dim;
		// Unlike dim, the disabled marker is worked out per view and is not passed down.
		String off = view.isEnabled() ? "" : " (disabled)";
		// CompoundButton is tested before TextView because it is a TextView subclass; checkboxes
		// would otherwise print as plain text.
		if (view instanceof CompoundButton) {
			CompoundButton box = (CompoundButton) view;
			// Checkbox lines show the dimmed marker but not the disabled one.
			System.out.println((box.isChecked() ? "[x] " : "[ ] ") + box.getText() + dim);
		} else if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if (!text.isEmpty()) {
				System.out.println(text + off + dim);
			}
		} else if (view instanceof ImageButton) {
			System.out.println("<" + view.getContentDescription() + " button>" + off + dim);
		} else if (view instanceof SeekBar) {
			SeekBar bar = (SeekBar) view;
			System.out.println("seek bar " + bar.getProgress() + "/" + bar.getMax() + off + dim);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), dim);
			}
		}
	}
}
