/*
 * Looks up the six views of one fan row by id, casts each to the type of its holder field, and
 * assigns it to that field. unbind sets those fields back to null. No listeners are attached here,
 * so unbind only has references to clear. A second unbind throws because the first one sets target
 * to null.
 */
package com.mivevex.artistapp.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class FansFragment$ItemHolder_ViewBinding implements Unbinder {
  private FansFragment.ItemHolder target;

  public FansFragment$ItemHolder_ViewBinding(FansFragment.ItemHolder target, View source) {
    this.target = target;

    target.mNewDot = Utils.findRequiredViewAsType(source, R.id.new_dot, "field 'mNewDot'", ImageView.class);
    // findRequiredViewAsType throws if the view is missing or is not a BCImageView, so the row
    // layout must supply this custom view type.
    target.mFanImage = Utils.findRequiredViewAsType(source, R.id.fan_image, "field 'mFanImage'", BCImageView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", TextView.class);
    target.mAmountSpent = Utils.findRequiredViewAsType(source, R.id.amount_spent, "field 'mAmountSpent'", TextView.class);
    target.mLocation = Utils.findRequiredViewAsType(source, R.id.location, "field 'mLocation'", TextView.class);
    target.mSubscriberBadge = Utils.findRequiredViewAsType(source, R.id.subscriber_badge, "field 'mSubscriberBadge'", TextView.class);
  }

  @Override
  public void unbind() {
    FansFragment.ItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNewDot = null;
    target.mFanImage = null;
    target.mName = null;
    target.mAmountSpent = null;
    target.mLocation = null;
    target.mSubscriberBadge = null;
  }
}
