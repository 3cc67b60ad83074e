/*
 * Connects a MessageFragment.LoadOlderViewHolder to its row view. It looks up the load-older
 * button and the progress spinner, assigns them to the holder, and sends debounced button clicks
 * to onLoadOlderClick. unbind can run only once. It nulls target first, so a repeat call throws,
 * and then clears the holder's fields and the button's listener.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class MessageFragment$LoadOlderViewHolder_ViewBinding implements Unbinder {
  private MessageFragment.LoadOlderViewHolder target;

  private View viewOlderCommentsButton;

  public MessageFragment$LoadOlderViewHolder_ViewBinding(final MessageFragment.LoadOlderViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.older_comments_button, "field 'mOlderCommentsButton' and method 'onLoadOlderClick'");
    target.mOlderCommentsButton = Utils.castView(view, R.id.older_comments_button, "field 'mOlderCommentsButton'", Button.class);
    viewOlderCommentsButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLoadOlderClick();
      }
    });
    target.mSpinny = Utils.findRequiredViewAsType(source, R.id.spinny, "field 'mSpinny'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    MessageFragment.LoadOlderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mOlderCommentsButton = null;
    target.mSpinny = null;

    viewOlderCommentsButton.setOnClickListener(null);
    viewOlderCommentsButton = null;
  }
}
