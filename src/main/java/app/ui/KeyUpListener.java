/*
 * Callback for key-up events, returning a boolean result.
 */
package app.ui;

import android.view.KeyEvent;

public interface KeyUpListener {
	boolean onKeyUp(int keyCode, KeyEvent event);
}
