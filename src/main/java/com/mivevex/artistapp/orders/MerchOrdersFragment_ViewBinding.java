/*
 * Binds MerchOrdersFragment's annotated fields to views in its layout and wires three click
 * handlers: clear search, artist filter and the why-merch button. The constructor looks up every
 * view in the source view and attaches debouncing click listeners. It keeps the clickable views so
 * unbind() can remove their listeners and null the fragment's fields. After unbind(), a second
 * call throws.
 */
package com.mivevex.artistapp.orders;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;

import com.mivevex.android.shared.widget.SegmentedRadio;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.widget.ArtistFilterButton;

public class MerchOrdersFragment_ViewBinding implements Unbinder {
  private MerchOrdersFragment target;

  /**
   * Kept only so unbind() can detach the click listeners; the why-merch button has no field on the
   * fragment.
   */
  private View searchClearView;

  private View artistFilterButtonView;

  private View whyMerchButtonView;

  public MerchOrdersFragment_ViewBinding(final MerchOrdersFragment target, View source) {
    this.target = target;

    View view;
    target.mTableView = Utils.findRequiredViewAsType(source, R.id.orders_list, "field 'mTableView'", RecyclerView.class);
    target.mSearchField = Utils.findRequiredViewAsType(source, R.id.search_field, "field 'mSearchField'", EditText.class);
    // One lookup serves both the field and its click method, so the same view is cast for the
    // field and given the listener.
    view = Utils.findRequiredView(source, R.id.search_clear, "field 'mSearchClear' and method 'onSearchClear'");
    target.mSearchClear = Utils.castView(view, R.id.search_clear, "field 'mSearchClear'", ImageButton.class);
    searchClearView = view;
    // DebouncingOnClickListener passes the click on through doClick, so quick repeat taps do not
    // each run the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClear();
      }
    });
    target.mWhyMerchOverlay = Utils.findRequiredView(source, R.id.why_merch_overlay, "field 'mWhyMerchOverlay'");
    target.mNoOrdersOverlay = Utils.findRequiredView(source, R.id.no_orders_overlay, "field 'mNoOrdersOverlay'");
    target.mShippedGroup = Utils.findRequiredViewAsType(source, R.id.shipped_group, "field 'mShippedGroup'", RadioGroup.class);
    target.mUnshippedWidget = Utils.findRequiredViewAsType(source, R.id.unshipped, "field 'mUnshippedWidget'", SegmentedRadio.class);
    view = Utils.findRequiredView(source, R.id.artist_filter_button, "field 'mArtistFilterButton' and method 'onArtistFilterClick'");
    target.mArtistFilterButton = Utils.castView(view, R.id.artist_filter_button, "field 'mArtistFilterButton'", ArtistFilterButton.class);
    artistFilterButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onArtistFilterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.why_merch_button, "method 'onWhyMerchClick'");
    whyMerchButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onWhyMerchClick();
      }
    });
  }

  @Override
  public void unbind() {
    MerchOrdersFragment target = this.target;
    // Clearing twice is treated as a lifecycle error rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTableView = null;
    target.mSearchField = null;
    target.mSearchClear = null;
    target.mWhyMerchOverlay = null;
    target.mNoOrdersOverlay = null;
    target.mShippedGroup = null;
    target.mUnshippedWidget = null;
    target.mArtistFilterButton = null;

    // Removing the listeners lets the views stop holding the fragment through the anonymous
    // classes that call target.
    searchClearView.setOnClickListener(null);
    searchClearView = null;
    artistFilterButtonView.setOnClickListener(null);
    artistFilterButtonView = null;
    whyMerchButtonView.setOnClickListener(null);
    whyMerchButtonView = null;
  }
}
