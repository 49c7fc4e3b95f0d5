/*
 * Declares the end, start and layout click handlers that both activities implement.
 */
package com.selsarix.app;

import android.view.View;

public interface  IClick {
	public void end(View view);
	public void start(View view);
	public void clickLayout(View view);
}
