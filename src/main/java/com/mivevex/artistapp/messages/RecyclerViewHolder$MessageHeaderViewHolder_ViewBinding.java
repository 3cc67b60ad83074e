package com.mivevex.artistapp.messages;

import af.b_2;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class RecyclerViewHolder$MessageHeaderViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageHeaderViewHolder target;

  public RecyclerViewHolder$MessageHeaderViewHolder_ViewBinding(
      RecyclerViewHolder.MessageHeaderViewHolder target, View source) {
    this.target = target;

    // Field names and view ids here must stay in step with MessageHeaderViewHolder and its layout.
    target.mRecipientCount = b_2.b(source, R.id.recipient_count, "field 'mRecipientCount'", TextView.class);
    target.mDate = b_2.b(source, R.id.date, "field 'mDate'", TextView.class);
  }
}
