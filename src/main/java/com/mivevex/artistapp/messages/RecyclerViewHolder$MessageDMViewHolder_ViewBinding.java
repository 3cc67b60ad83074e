package com.mivevex.artistapp.messages;

import af.b_2;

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

    target.mMessageText = b_2.b(source, R.id.message_text, "field 'mMessageText'", TextView.class);
    // mProfileImage is bound by a different call from mMessageText; MessageDMViewHolder
    // null-checks this one before use.
    target.mProfileImage = b_2.a(source, R.id.profile_image, "field 'mProfileImage'", BCImageView.class);
  }
}
