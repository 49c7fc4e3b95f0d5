package com.selsarix.app;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's own log: each line goes to log.txt in the app's private storage. Lines written before
 * a context is set (Main starts the timer without one) wait here and go out with the next line
 * written after setContext.
 */
public class LogFile {
	public static final String FILE_NAME = "log.txt";
	private static Context _context;
	private static StringBuilder _pending = new StringBuilder();

	public static void setContext(Context context) {
		_context = context;
	}

	public static synchronized void w(String text) {
		_pending.append(text).append("\n");
		if (_context == null) {
			return;
		}
		try {
			FileOutputStream out = _context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			out.write(_pending.toString().getBytes("UTF-8"));
			out.close();
			_pending.setLength(0);
		} catch (IOException e) {
			Log.e("LogFile", e.getMessage());
		}
	}
}
