/*
 * Connects a BaseStatsFragment to its inflated layout: each bound field is looked up by id in the
 * source view and cast to its declared type, and a missing or wrong-typed view is reported with
 * the quoted field name. The artist filter button also gets a click listener that calls the
 * fragment's onArtistFilterClick. unbind nulls every field and detaches that listener, and may run
 * only once.
 */
package com.mivevex.artistapp.stats;

import android.view.View;
import android.widget.RadioGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.widget.ArtistFilterButton;
import com.google.android.material.appbar.AppBarLayout;

public class BaseStatsFragment_ViewBinding implements Unbinder {
  private BaseStatsFragment target;

  /**
   * Kept so unbind can remove the click listener set in the constructor.
   */
  private View artistFilterView;

  public BaseStatsFragment_ViewBinding(final BaseStatsFragment target, View source) {
    this.target = target;

    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mGraphAppBarLayout = Utils.findRequiredViewAsType(source, R.id.graph_app_bar_container, "field 'mGraphAppBarLayout'", AppBarLayout.class);
    target.mGraphView = Utils.findRequiredViewAsType(source, R.id.graph_view_group, "field 'mGraphView'", GraphViewGroup.class);
    target.mTableView = Utils.findRequiredViewAsType(source, R.id.tralbums_list, "field 'mTableView'", RecyclerView.class);
    target.mVisitorOwnerRadioGroup = Utils.findRequiredViewAsType(source, R.id.visitor_owner_group, "field 'mVisitorOwnerRadioGroup'", RadioGroup.class);
    // The artist filter view is looked up once and serves both the field and the click handler.
    View view = Utils.findRequiredView(source, R.id.artist_filter_button, "field 'mArtistFilterButton' and method 'onArtistFilterClick'");
    target.mArtistFilterButton = Utils.castView(view, R.id.artist_filter_button, "field 'mArtistFilterButton'", ArtistFilterButton.class);
    artistFilterView = view;
    // DebouncingOnClickListener forwards clicks to the fragment while ignoring rapid repeats.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onArtistFilterClick();
      }
    });
    target.mTimeRangeRadioGroup = Utils.findRequiredViewAsType(source, R.id.time_range_group, "field 'mTimeRangeRadioGroup'", RadioGroup.class);
    target.mHeaderView = Utils.findRequiredView(source, R.id.header_view, "field 'mHeaderView'");
    target.mSupportersHintText = Utils.findRequiredView(source, R.id.supporters_hint_text, "field 'mSupportersHintText'");
  }

  @Override
  public void unbind() {
    BaseStatsFragment target = this.target;
    // target is cleared on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCoordinatorLayout = null;
    target.mGraphAppBarLayout = null;
    target.mGraphView = null;
    target.mTableView = null;
    target.mVisitorOwnerRadioGroup = null;
    target.mArtistFilterButton = null;
    target.mTimeRangeRadioGroup = null;
    target.mHeaderView = null;
    target.mSupportersHintText = null;

    // Removing the listener stops the view from calling back into the fragment after unbinding.
    artistFilterView.setOnClickListener(null);
    artistFilterView = null;
  }
}
