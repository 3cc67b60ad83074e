/*
 * Binds the views of one PlayStatsRecyclerAdapter.ViewHolder. The constructor looks up each id in
 * the inflated row and stores the view in the matching holder field, and unbind() later clears
 * those fields. Each lookup goes through Utils.findOptionalViewAsType, which casts the view to the
 * field's type and yields null instead of failing when the id is absent. unbind() may run only
 * once, because a second call finds target already null and throws IllegalStateException.
 */
package com.mivevex.artistapp.stats;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.artistapp.R;

public class PlayStatsRecyclerAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder whose fields are written. unbind() sets it to null to mark the bindings as cleared.
   */
  private PlayStatsRecyclerAdapter.ViewHolder target;

  public PlayStatsRecyclerAdapter$ViewHolder_ViewBinding(PlayStatsRecyclerAdapter.ViewHolder target, View source) {
    this.target = target;

    target.mSpinny = Utils.findOptionalViewAsType(source, R.id.spinny, "field 'mSpinny'", ProgressBar.class);
    // One holder serves every row layout, so each field is null when its row layout lacks the
    // view.
    target.mExtraPadding = source.findViewById(R.id.extra_padding_when_expanded);
    target.mArtView = Utils.findOptionalViewAsType(source, R.id.art, "field 'mArtView'", BCImageView.class);
    target.mTitleView = Utils.findOptionalViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mArtistView = Utils.findOptionalViewAsType(source, R.id.artist, "field 'mArtistView'", TextView.class);
    target.mPlaysView = Utils.findOptionalViewAsType(source, R.id.track_plays, "field 'mPlaysView'", TextView.class);
    target.mPlaysCaption = Utils.findOptionalViewAsType(source, R.id.track_plays_caption, "field 'mPlaysCaption'", TextView.class);
    target.mListenersView = Utils.findOptionalViewAsType(source, R.id.unique_listeners, "field 'mListenersView'", TextView.class);
    target.mListenersCaption = Utils.findOptionalViewAsType(source, R.id.unique_listeners_caption, "field 'mListenersCaption'", TextView.class);
    target.mIndicatorThingie = Utils.findOptionalViewAsType(source, R.id.indicator_thingie, "field 'mIndicatorThingie'", TextView.class);
    target.mTrackNumberView = Utils.findOptionalViewAsType(source, R.id.track_number, "field 'mTrackNumberView'", TextView.class);
    target.mStackedBars = Utils.findOptionalViewAsType(source, R.id.stacked_bars, "field 'mStackedBars'", StackedBarGraph.class);
  }

  @Override
  public void unbind() {
    // Copies the target into a local before nulling the field. The guard has then marked this
    // binder as spent, and the holder can still be cleared through the local.
    PlayStatsRecyclerAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor set, so the holder no longer refers to the old row's
    // views.
    target.mSpinny = null;
    target.mExtraPadding = null;
    target.mArtView = null;
    target.mTitleView = null;
    target.mArtistView = null;
    target.mPlaysView = null;
    target.mPlaysCaption = null;
    target.mListenersView = null;
    target.mListenersCaption = null;
    target.mIndicatorThingie = null;
    target.mTrackNumberView = null;
    target.mStackedBars = null;
  }
}
