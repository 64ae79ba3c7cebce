/*
 * Forwards touches that land outside the dialog's content area to the dialog itself, so the dialog
 * treats them as outside touches. The content rectangle is rebuilt on every event from the window
 * origin saved at construction plus the content view's current position and size, and touches
 * inside it are left to normal view handling.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class DialogTouchListener implements View.OnTouchListener {
  public final Dialog dialog;
  public final int left, top;
  public final int touchSlop;

  public DialogTouchListener(Dialog dialog, Rect bounds) {
    this.dialog = dialog;
    left = bounds.left;
    top = bounds.top;
    var viewConfig = ViewConfiguration.get(dialog.getContext());
    touchSlop = viewConfig.getScaledWindowTouchSlop();
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    var contentView = view.findViewById(android.R.id.content);
    float x = left + contentView.getLeft();
    float y = top + contentView.getTop();
    var bounds = new RectF(x, y, x + contentView.getWidth(), y + contentView.getHeight());
    // Returning false leaves an inside touch unconsumed, so the view dispatches it normally.
    if (bounds.contains(event.getX(), event.getY())) return false; // inside dialog
    var screenEvent = MotionEvent.obtain(event);
    if (event.getAction() == MotionEvent.ACTION_UP) {
      screenEvent.setAction(MotionEvent.ACTION_OUTSIDE);
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // report the touch as a down event outside of the window
      var r = touchSlop + 1;
      screenEvent.setAction(MotionEvent.ACTION_DOWN);
      // With a slop of 16 this puts the event at (-17, -17), one pixel past the slop on both axes.
      screenEvent.setLocation(-r, -r);
    }
    view.performClick();
    return dialog.onTouchEvent(screenEvent);
  }
}
