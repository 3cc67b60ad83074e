package com.mivevex.artistapp.messages;

import af.b_2;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

/**
 * Each assignment names both the view id and the field, so renaming either in
 * MessageBodyViewHolder or its layout needs the matching change here.
 */
public class RecyclerViewHolder$MessageBodyViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageBodyViewHolder target;

  public RecyclerViewHolder$MessageBodyViewHolder_ViewBinding(
      RecyclerViewHolder.MessageBodyViewHolder target, View source) {
    this.target = target;

    target.mMessageText = b_2.b(source, R.id.message_text, "field 'mMessageText'", TextView.class);
    target.mImageContainer = b_2.b(source, R.id.image_container, "field 'mImageContainer'", FrameLayout.class);
    target.mImage = b_2.b(source, R.id.image, "field 'mImage'", BCImageView.class);
    target.mVideoPlayButton = b_2.b(source, R.id.video_play_button, "field 'mVideoPlayButton'", ImageView.class);
    target.mGap = b_2.b(source, R.id.gap, "field 'mGap'", Space.class);
  }
}
