/*
 * Binds the views of one SalesStatsRecyclerAdapter.ViewHolder. The constructor finds each id in
 * the inflated row and stores the view in the matching holder field, and unbind() later clears
 * those fields. Utils.findOptionalViewAsType casts each view to its field's type and yields null
 * when the id is absent, so one holder can serve row layouts that hold different subsets of these
 * views. unbind() may run only once, because a second call finds target null and throws
 * IllegalStateException.
 */
package com.mivevex.artistapp.stats;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class SalesStatsRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. unbind() sets it to null to mark the bindings as cleared.
   */
  private SalesStatsRecyclerAdapter.ViewHolder target;

  public SalesStatsRecyclerAdapter$ViewHolder_ViewBinding(SalesStatsRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mSpinny = Utils.findOptionalViewAsType(source, R.id.spinny, "field 'mSpinny'", ProgressBar.class);
    // One holder serves every row layout, so each field is null when its row layout lacks the
    // view.
    target.mExtraPadding = source.findViewById(R.id.extra_padding_when_expanded);
    target.mArtView = Utils.findOptionalViewAsType(source, R.id.art, "field 'mArtView'", BCImageView.class);
    target.mPackageArtView = Utils.findOptionalViewAsType(source, R.id.package_art, "field 'mPackageArtView'", BCImageView.class);
    // mFullDiscoBackdrop is also a plain View and is looked up the same way as the padding view.
    target.mFullDiscoBackdrop = source.findViewById(R.id.full_disco_backdrop);
    target.mTitleView = Utils.findOptionalViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mArtistView = Utils.findOptionalViewAsType(source, R.id.artist, "field 'mArtistView'", TextView.class);
    target.mTotalSalesView = Utils.findOptionalViewAsType(source, R.id.total_sales, "field 'mTotalSalesView'", TextView.class);
    target.mTotalPurchasesView = Utils.findOptionalViewAsType(source, R.id.total_purchases, "field 'mTotalPurchasesView'", TextView.class);
    target.mTotalPurchasesCaption = Utils.findOptionalViewAsType(source, R.id.total_purchases_caption, "field 'mTotalPurchasesCaption'", TextView.class);
    target.mIndicatorThingie = Utils.findOptionalViewAsType(source, R.id.indicator_thingie, "field 'mIndicatorThingie'", TextView.class);
    target.mTaxView = Utils.findOptionalViewAsType(source, R.id.tax, "field 'mTaxView'", TextView.class);
    target.mShippingView = Utils.findOptionalViewAsType(source, R.id.shipping, "field 'mShippingView'", TextView.class);
    target.mRefererHostView = Utils.findOptionalViewAsType(source, R.id.referer_host, "field 'mRefererHostView'", TextView.class);
    target.mRefererTermsView = Utils.findOptionalViewAsType(source, R.id.referer_terms, "field 'mRefererTermsView'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reads the target into a local before nulling the field. The binder is then marked spent, and
    // the holder's fields can still be reset through the local.
    SalesStatsRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor assigned, so the holder drops its references to the row's
    // views.
    target.mSpinny = null;
    target.mExtraPadding = null;
    target.mArtView = null;
    target.mPackageArtView = null;
    target.mFullDiscoBackdrop = null;
    target.mTitleView = null;
    target.mArtistView = null;
    target.mTotalSalesView = null;
    target.mTotalPurchasesView = null;
    target.mTotalPurchasesCaption = null;
    target.mIndicatorThingie = null;
    target.mTaxView = null;
    target.mShippingView = null;
    target.mRefererHostView = null;
    target.mRefererTermsView = null;
  }
}
