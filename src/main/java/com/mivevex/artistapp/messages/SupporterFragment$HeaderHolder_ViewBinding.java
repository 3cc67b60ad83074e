/*
 * Connects a supporter header row's views and click handlers to the fields and methods of its
 * holder, following Butterknife's Unbinder contract. The constructor looks up each view by id in
 * the source view. A missing view, or one of the wrong type, fails at that point. It keeps the
 * image view and the send-message view so that their debounced listeners can be removed later.
 * unbind() may run once: it nulls every holder field and detaches both listeners.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class SupporterFragment$HeaderHolder_ViewBinding implements Unbinder {
  /**
   * Held until unbind(). Null afterwards marks the bindings as cleared.
   */
  private SupporterFragment.HeaderHolder target;

  /**
   * Kept only so that unbind() can detach the click listener set on it.
   */
  private View imageClickView;

  /**
   * Kept only so that unbind() can detach the click listener set on it.
   */
  private View sendMessageView;

  public SupporterFragment$HeaderHolder_ViewBinding(final SupporterFragment.HeaderHolder target,
      View source) {
    this.target = target;

    View view;
    // One view is both the image field and the click target, so it is looked up once and then cast
    // to the field's type.
    view = Utils.findRequiredView(source, R.id.image, "field 'mImageView' and method 'onImageClick'");
    target.mImageView = Utils.castView(view, R.id.image, "field 'mImageView'", BCImageView.class);
    imageClickView = view;
    // The debouncing listener suppresses repeated clicks that arrive together, so a quick double
    // tap reaches onImageClick() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onImageClick();
      }
    });
    target.mNameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameView'", TextView.class);
    target.mLocationView = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocationView'",
        TextView.class);
    target.mSinceView = Utils.findRequiredViewAsType(source, R.id.since, "field 'mSinceView'", TextView.class);
    target.mSubscriberBadge = Utils.findRequiredView(source, R.id.subscriber_badge, "field 'mSubscriberBadge'");
    // Looked up once and cast, like the image view, because it is both a field and the target of
    // onSendMessageClick().
    view = Utils.findRequiredView(source, R.id.send_message, "field 'mSendMessage' and method 'onSendMessageClick'");
    target.mSendMessage = Utils.castView(view, R.id.send_message, "field 'mSendMessage'", Button.class);
    sendMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onSendMessageClick();
      }
    });
    target.mDoesNotFollowYou = Utils.findRequiredViewAsType(source, R.id.does_not_follow_you, "field 'mDoesNotFollowYou'", TextView.class);
    target.mTotalView = Utils.findRequiredViewAsType(source, R.id.purchase_total, "field 'mTotalView'", TextView.class);
    target.mCountView = Utils.findRequiredViewAsType(source, R.id.purchase_count, "field 'mCountView'", TextView.class);
    target.mCountLabelView = Utils.findRequiredViewAsType(source, R.id.purchase_count_label, "field 'mCountLabelView'", TextView.class);
  }

  @Override
  public void unbind() {
    SupporterFragment.HeaderHolder target = this.target;
    // A second call throws here instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.mNameView = null;
    target.mLocationView = null;
    target.mSinceView = null;
    target.mSubscriberBadge = null;
    target.mSendMessage = null;
    target.mDoesNotFollowYou = null;
    target.mTotalView = null;
    target.mCountView = null;
    target.mCountLabelView = null;

    // The anonymous listeners capture the holder, so removing them drops those references along
    // with the view fields.
    imageClickView.setOnClickListener(null);
    imageClickView = null;
    sendMessageView.setOnClickListener(null);
    sendMessageView = null;
  }
}
