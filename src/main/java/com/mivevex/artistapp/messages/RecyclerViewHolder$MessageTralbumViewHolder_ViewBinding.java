package com.mivevex.artistapp.messages;

import af.b_2;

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

    // Field names and view ids here must stay in step with MessageTralbumViewHolder and its
    // layout; all three are set on every construction.
    target.mArt = b_2.b(source, R.id.art, "field 'mArt'", BCImageView.class);
    target.mTitle = b_2.b(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mArtist = b_2.b(source, R.id.artist, "field 'mArtist'", TextView.class);
  }
}
