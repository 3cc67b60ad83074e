package com.mivevex.android.shared;

import android.view.View;

/**
 * The first three methods match ones android View already has, so a View subclass can implement
 * this by adding setOnDoubleTapListener.
 */
public interface SelectableView {

  /**
   * Returns resource ID for a unique identifier for this view.
   */
  int getId();
  /**
   * Affects view's appearance in order to reflect selection.
   */
  void setSelected(boolean b);
  void setOnClickListener(View.OnClickListener listener);
  void setOnDoubleTapListener(final DoubleTapListener doubleTapListener);

  interface DoubleTapListener {
    /**
     * Called when a user double taps the given view.
     * @param v the target view.
     * @return true if the event has been handled.
     */
    boolean onDoubleTap(View v);
  }

}
