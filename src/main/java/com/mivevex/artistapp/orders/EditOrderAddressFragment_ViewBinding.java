/*
 * Attaches the layout container and the show-original button to an EditOrderAddressFragment and
 * sends button clicks to its onShowOriginalClick. unbind removes the click listener and every
 * reference, and it may run only once.
 */
package com.mivevex.artistapp.orders;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class EditOrderAddressFragment_ViewBinding implements Unbinder {
  private EditOrderAddressFragment target;

  private View showOriginalView;

  public EditOrderAddressFragment_ViewBinding(final EditOrderAddressFragment target, View source) {
    this.target = target;

    target.mLinearLayout = Utils.findRequiredViewAsType(source, R.id.linear_layout, "field 'mLinearLayout'", LinearLayout.class);
    View view;
    // The button view is also kept in showOriginalView, so unbind can still remove its listener
    // after the fragment's field has been cleared.
    view = Utils.findRequiredView(source, R.id.show_original, "field 'mShowOriginalButton' and method 'onShowOriginalClick'");
    target.mShowOriginalButton = Utils.castView(view, R.id.show_original, "field 'mShowOriginalButton'", Button.class);
    showOriginalView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so a double
    // tap results in one call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onShowOriginalClick();
      }
    });
  }

  @Override
  public void unbind() {
    EditOrderAddressFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLinearLayout = null;
    target.mShowOriginalButton = null;

    showOriginalView.setOnClickListener(null);
    showOriginalView = null;
  }
}
