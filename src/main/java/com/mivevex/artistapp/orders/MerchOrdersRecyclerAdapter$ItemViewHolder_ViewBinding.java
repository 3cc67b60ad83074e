/*
 * Binds the seven view fields of an item row holder to child views of a source view, and clears
 * them again. The constructor looks up each view by id, and each lookup is required, so a missing
 * id fails while the holder is being created. unbind undoes this once and sets every bound field
 * to null.
 */
package com.mivevex.artistapp.orders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class MerchOrdersRecyclerAdapter$ItemViewHolder_ViewBinding implements Unbinder {
  private MerchOrdersRecyclerAdapter.ItemViewHolder target;

  /**
   * The target is kept so that unbind can clear the same holder's fields later.
   */
  public MerchOrdersRecyclerAdapter$ItemViewHolder_ViewBinding(
      MerchOrdersRecyclerAdapter.ItemViewHolder target, View source) {
    this.target = target;

    target.mArtView = Utils.findRequiredViewAsType(source, R.id.art, "field 'mArtView'", BCImageView.class);
    target.mQuantityView = Utils.findRequiredViewAsType(source, R.id.quantity, "field 'mQuantityView'", TextView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mOptionView = Utils.findRequiredViewAsType(source, R.id.option, "field 'mOptionView'", TextView.class);
    // These two rows are only shown or hidden, never written to, so they are bound as plain Views
    // without a type cast.
    target.mPreorderRow = Utils.findRequiredView(source, R.id.preorder_row, "field 'mPreorderRow'");
    target.mPreorderReleaseDate = Utils.findRequiredViewAsType(source, R.id.preorder_release_date, "field 'mPreorderReleaseDate'", TextView.class);
    target.mPaymentPendingRow = Utils.findRequiredView(source, R.id.payment_pending_row, "field 'mPaymentPendingRow'");
  }

  @Override
  public void unbind() {
    MerchOrdersRecyclerAdapter.ItemViewHolder target = this.target;
    // Because target is set to null below, a second unbind call on the same binding throws instead
    // of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mArtView = null;
    target.mQuantityView = null;
    target.mTitleView = null;
    target.mOptionView = null;
    target.mPreorderRow = null;
    target.mPreorderReleaseDate = null;
    target.mPaymentPendingRow = null;
  }
}
