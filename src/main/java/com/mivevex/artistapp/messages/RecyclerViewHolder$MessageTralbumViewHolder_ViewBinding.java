/*
 * Connects the art image, title and artist views of an item row to a MessageTralbumViewHolder, and
 * drops those references on a single allowed unbind.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class RecyclerViewHolder$MessageTralbumViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageTralbumViewHolder target;

  public RecyclerViewHolder$MessageTralbumViewHolder_ViewBinding(
      RecyclerViewHolder.MessageTralbumViewHolder target, View source) {
    this.target = target;

    // All three lookups are required. A missing id, or a view of another class under one of these
    // ids, throws at bind time, so every layout used with this holder must contain art, title and
    // artist.
    target.mArt = Utils.findRequiredViewAsType(source, R.id.art, "field 'mArt'", BCImageView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mArtist = Utils.findRequiredViewAsType(source, R.id.artist, "field 'mArtist'", TextView.class);
  }

  @Override
  public void unbind() {
    RecyclerViewHolder.MessageTralbumViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArt = null;
    target.mTitle = null;
    target.mArtist = null;
  }
}
