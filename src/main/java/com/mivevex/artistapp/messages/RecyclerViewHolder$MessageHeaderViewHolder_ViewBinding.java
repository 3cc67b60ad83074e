/*
 * Fills the recipient-count and date text fields of a MessageHeaderViewHolder from a row view.
 * Both views are required, and unbind nulls them again.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

public class RecyclerViewHolder$MessageHeaderViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageHeaderViewHolder target;

  public RecyclerViewHolder$MessageHeaderViewHolder_ViewBinding(
      RecyclerViewHolder.MessageHeaderViewHolder target, View source) {
    this.target = target;

    target.mRecipientCount = Utils.findRequiredViewAsType(source, R.id.recipient_count, "field 'mRecipientCount'", TextView.class);
    target.mDate = Utils.findRequiredViewAsType(source, R.id.date, "field 'mDate'", TextView.class);
  }

  @Override
  public void unbind() {
    RecyclerViewHolder.MessageHeaderViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding can be released only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecipientCount = null;
    target.mDate = null;
  }
}
