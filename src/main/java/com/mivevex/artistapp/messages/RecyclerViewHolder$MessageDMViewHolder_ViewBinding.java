/*
 * Binds the text view and an optional profile image of a direct-message row into a
 * MessageDMViewHolder. unbind clears both fields, and it may be called only once.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class RecyclerViewHolder$MessageDMViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageDMViewHolder target;

  public RecyclerViewHolder$MessageDMViewHolder_ViewBinding(
      RecyclerViewHolder.MessageDMViewHolder target, View source) {
    this.target = target;

    target.mMessageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'mMessageText'", TextView.class);
    // This lookup is optional, so a layout without profile_image leaves mProfileImage null.
    // MessageDMViewHolder.setMessage checks for that before using it.
    target.mProfileImage = Utils.findOptionalViewAsType(source, R.id.profile_image, "field 'mProfileImage'", BCImageView.class);
  }

  @Override
  public void unbind() {
    RecyclerViewHolder.MessageDMViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageText = null;
    target.mProfileImage = null;
  }
}
