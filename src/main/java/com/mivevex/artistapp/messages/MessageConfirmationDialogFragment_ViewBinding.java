/*
 * Connects the confirmation dialog's title, spinner and prompt views to the fragment, and routes
 * the confirm and cancel buttons to its handlers. Both button views are kept here so that unbind
 * can remove their click listeners, which drop rapid repeat taps. A second unbind throws because
 * the first one sets target to null.
 */
package com.mivevex.artistapp.messages;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class MessageConfirmationDialogFragment_ViewBinding implements Unbinder {
  private MessageConfirmationDialogFragment target;

  private View confirmButtonView;

  private View cancelButtonView;

  public MessageConfirmationDialogFragment_ViewBinding(
      final MessageConfirmationDialogFragment target, View source) {
    this.target = target;

    View view;
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ProgressBar.class);
    // The prompt is kept as a plain View with no cast, since the fragment changes only its alpha.
    target.mPromptView = Utils.findRequiredView(source, R.id.prompt_view, "field 'mPromptView'");
    // Confirm and cancel are bound only for their clicks, and no fragment field receives them.
    view = Utils.findRequiredView(source, R.id.confirm_button, "method 'onConfirmClick'");
    confirmButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirmClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_button, "method 'onCancelClick'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancelClick();
      }
    });
  }

  @Override
  public void unbind() {
    MessageConfirmationDialogFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mSpinny = null;
    target.mPromptView = null;

    // Clearing the listeners stops later taps from reaching a fragment whose view fields have just
    // been set to null.
    confirmButtonView.setOnClickListener(null);
    confirmButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
