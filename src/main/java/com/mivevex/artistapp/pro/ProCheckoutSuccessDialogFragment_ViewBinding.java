/*
 * Puts a debounced click listener on the dismiss button that calls the dialog's onDismissClick,
 * and removes it on unbind.
 */
package com.mivevex.artistapp.pro;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class ProCheckoutSuccessDialogFragment_ViewBinding implements Unbinder {
  private ProCheckoutSuccessDialogFragment target;

  private View viewDismissButton;

  public ProCheckoutSuccessDialogFragment_ViewBinding(final ProCheckoutSuccessDialogFragment target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.dismiss_button, "method 'onDismissClick'");
    viewDismissButton = view;
    // DebouncingOnClickListener ignores clicks that arrive right after one it accepted, so a
    // double tap calls dismiss once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDismissClick();
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Clearing the listener drops the button's reference to the dialog fragment through the
    // anonymous listener.
    viewDismissButton.setOnClickListener(null);
    viewDismissButton = null;
  }
}
