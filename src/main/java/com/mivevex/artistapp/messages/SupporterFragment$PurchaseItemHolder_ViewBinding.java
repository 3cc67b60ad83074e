/*
 * Binds the nine views of a purchase row to its holder's fields by id; no click handlers are
 * attached. Each lookup is required and typed, so a layout that lacks one of these ids, or holds
 * another view type there, fails during construction. unbind() clears every field and throws if it
 * is called a second time.
 */
package com.mivevex.artistapp.messages;

import butterknife.internal.Utils;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class SupporterFragment$PurchaseItemHolder_ViewBinding implements Unbinder {
  /**
   * Held until unbind(). Null afterwards means the bindings are cleared.
   */
  private SupporterFragment.PurchaseItemHolder target;

  public SupporterFragment$PurchaseItemHolder_ViewBinding(
      SupporterFragment.PurchaseItemHolder target, View source) {
    this.target = target;

    target.mTralbumImage = Utils.findRequiredViewAsType(source, R.id.tralbum_image, "field 'mTralbumImage'", BCImageView.class);
    target.mMerchImage = Utils.findRequiredViewAsType(source, R.id.merch_image, "field 'mMerchImage'", BCImageView.class);
    target.mSubscriptionImage = Utils.findRequiredViewAsType(source, R.id.subscription_image, "field 'mSubscriptionImage'", ImageView.class);
    // Looked up as a plain View with no type check, because the holder only toggles its
    // visibility.
    target.mDiscogItem = Utils.findRequiredView(source, R.id.discog_item, "field 'mDiscogItem'");
    target.mDiscogImage = Utils.findRequiredViewAsType(source, R.id.discog_image, "field 'mDiscogImage'", BCImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mOptionView = Utils.findRequiredViewAsType(source, R.id.option, "field 'mOptionView'", TextView.class);
    target.mPurchaseView = Utils.findRequiredViewAsType(source, R.id.purchase, "field 'mPurchaseView'", TextView.class);
    target.mQuantityView = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'mQuantityView'", TextView.class);
  }

  @Override
  public void unbind() {
    SupporterFragment.PurchaseItemHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target before the fields makes any later call fail the null check above.
    this.target = null;

    target.mTralbumImage = null;
    target.mMerchImage = null;
    target.mSubscriptionImage = null;
    target.mDiscogItem = null;
    target.mDiscogImage = null;
    target.mTitleView = null;
    target.mOptionView = null;
    target.mPurchaseView = null;
    target.mQuantityView = null;
  }
}
