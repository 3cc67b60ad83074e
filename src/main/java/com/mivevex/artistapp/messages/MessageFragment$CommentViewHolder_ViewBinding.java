/*
 * Connects a MessageFragment.CommentViewHolder to its item view. It finds the fan image and text
 * views by id, stores them in the holder's fields, and sends debounced clicks on the fan image to
 * onFanImageClick. unbind undoes this once: it clears the fields and the click listener.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class MessageFragment$CommentViewHolder_ViewBinding implements Unbinder {
  private MessageFragment.CommentViewHolder target;

  private View viewFanImage;

  public MessageFragment$CommentViewHolder_ViewBinding(final MessageFragment.CommentViewHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fan_image, "field 'mFanImage' and method 'onFanImageClick'");
    target.mFanImage = Utils.castView(view, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
    viewFanImage = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFanImageClick();
      }
    });
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", TextView.class);
  }

  @Override
  public void unbind() {
    MessageFragment.CommentViewHolder target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFanImage = null;
    target.mText = null;

    viewFanImage.setOnClickListener(null);
    viewFanImage = null;
  }
}
