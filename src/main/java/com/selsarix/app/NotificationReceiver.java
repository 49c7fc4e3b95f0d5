/*
 * Declares an activity class that adds nothing to ActionBarActivity.
 */
package com.selsarix.app;

import android.support.v7.app.ActionBarActivity;

public class NotificationReceiver extends ActionBarActivity {

}
