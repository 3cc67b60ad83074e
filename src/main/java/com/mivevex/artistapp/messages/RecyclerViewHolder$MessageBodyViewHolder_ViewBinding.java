/*
 * Looks up the five views of a message-body row inside a given root view and stores them in the
 * matching fields of a MessageBodyViewHolder. unbind nulls those fields again. The constructor
 * does every lookup at once. unbind may run only once, because it clears the held target and a
 * second call throws.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class RecyclerViewHolder$MessageBodyViewHolder_ViewBinding implements Unbinder {
  private RecyclerViewHolder.MessageBodyViewHolder target;

  public RecyclerViewHolder$MessageBodyViewHolder_ViewBinding(
      RecyclerViewHolder.MessageBodyViewHolder target, View source) {
    this.target = target;

    // Each lookup here is required, so a layout missing one of these ids, or holding a view of
    // another type under it, makes the lookup throw at bind time.
    target.mMessageText = Utils.findRequiredViewAsType(source, R.id.message_text, "field 'mMessageText'", TextView.class);
    target.mImageContainer = Utils.findRequiredViewAsType(source, R.id.image_container, "field 'mImageContainer'", FrameLayout.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", BCImageView.class);
    target.mVideoPlayButton = Utils.findRequiredViewAsType(source, R.id.video_play_button, "field 'mVideoPlayButton'", ImageView.class);
    target.mGap = Utils.findRequiredViewAsType(source, R.id.gap, "field 'mGap'", Space.class);
  }

  @Override
  public void unbind() {
    RecyclerViewHolder.MessageBodyViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMessageText = null;
    target.mImageContainer = null;
    target.mImage = null;
    target.mVideoPlayButton = null;
    target.mGap = null;
  }
}
