/*
 * Shows per-item play statistics as expandable groups. An expanded item has a tralbum header row,
 * a details row with stacked bars, one row per track and a closing separator. getExpandedViewType
 * gives the child count, and getChildItemViewType maps a group and child offset to a layout
 * resource id that also serves as the RecyclerView view type. onCreateViewHolder inflates that
 * layout, and bindRow fills whichever fields the layout holds. Tapping a tralbum row calls
 * toggleSelection, and onSelectionChanged records a metric. Stats come from getItemStats(), and
 * selectPosition throws until they are available.
 */
package com.mivevex.artistapp.stats;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.TableBoxLayout;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.ItemStats;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.shared.platform.Localizer;
import com.mivevex.shared.platform.Platform;

class PlayStatsRecyclerAdapter extends SliceStatsAdapter {
    PlayStatsRecyclerAdapter(BandStats.Slice slice) {
        super(slice);
    }

    @Override
    void onSelectionChanged() {
        Metrics.record(Metrics.EventType.PLAY_STATS_EXPAND_TRALBUM);
    }

    @Override
    protected int getExpandedViewType(int position) {
        ItemStats.Plays[] tracks = selectPosition(position).getTracks();

        if (tracks == null) {
            // standalone track: tralbum, deets and separator only
            return 3;
        } else {
            // tralbum, deets, separator and all tracks
            return 3 + tracks.length;
        }
    }

    @Override
    public int getChildItemViewType(final int groupPosition, final int childPosition) {
        if (isExtraRow(groupPosition)) return R.layout.list_item_stats_placeholder;
        if (childPosition == getChildCount(groupPosition) - 1) return R.layout.list_item_stats_separator;

        switch (childPosition) {
            case 0: return R.layout.list_item_play_stats_tralbum;
            case 1: return R.layout.list_item_play_stats_deets;
            default: return R.layout.list_item_play_stats_track;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindChildViewHolder(RecyclerView.ViewHolder viewHolder, int position, int offset) {
        bindRow((ViewHolder) viewHolder, position, offset);
    }

    /**
     * position is the group index and offset the child index within it. bindRow recomputes the
     * layout from these two rather than reading the holder's type, so the result must match what
     * getChildItemViewType returned when the holder was created.
     */
    public void bindRow(ViewHolder viewHolder, final int position, final int offset) {
        if (isExtraRow(position)) {
            assert viewHolder.mSpinny != null;
            // Only the offset-0 extra row shows the spinner, and only while getItemStats() is
            // still null.
            viewHolder.mSpinny.setVisibility(getItemStats() == null && offset == 0 ? View.VISIBLE : View.GONE);
            return;
        }

        // Kept on the holder so that onClick toggles this group.
        viewHolder.position = position;

        // The selected state drives both the indicator colour and the separator's extra padding.
        final boolean selected = position == getSelectedPosition();
        viewHolder.itemView.setSelected(selected);

        ItemStats.Plays plays = selectPosition(position);
        final int viewType = getChildItemViewType(position, offset);
        switch (viewType) {
            case R.layout.list_item_play_stats_tralbum:
                viewHolder.bindTralbum(plays);

                assert viewHolder.mIndicatorThingie != null;
                // The indicator is light grey while its item is expanded and teal otherwise.
                viewHolder.mIndicatorThingie.setTextColor(
                        viewHolder.itemView.getContext().getResources().getColor(
                                selected ? R.color.lightgray : R.color.shared_bc_teal));
                break;

            case R.layout.list_item_play_stats_deets:
                viewHolder.bindPlayStats(plays);
                break;

            case R.layout.list_item_play_stats_track:
                // Tracks start after the tralbum and details rows, so child offset 2 maps to
                // tracks[0].
                final int trackOffset = offset - 2;
                // Every track's bars are scaled against the most-played track's total. The assert
                // requires that an item with tracks returns one here. Example: 40 complete plays
                // against a maximum of 80 draws a bar of 0.5.
                ItemStats.Plays maxTrackPlays = plays.getMostPlayedTrack();
                assert maxTrackPlays != null;
                viewHolder.bindTrack(plays, trackOffset, maxTrackPlays.getPlayTotal());
                break;

            case R.layout.list_item_stats_separator:
                assert viewHolder.mExtraPadding != null;
                // The extra padding under the separator shows only for the expanded group.
                viewHolder.mExtraPadding.setVisibility(selected ? View.VISIBLE : View.GONE);
                break;
        }
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ViewHolder(v);
    }

    /**
     * One holder class serves every row layout. Fields the inflated layout lacks stay null, so
     * each bind method asserts the fields it needs before using them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener {
        /**
         * The group index set by bindRow and read by onClick.
         */
        private int position;

        @BindView(R.id.spinny) ProgressBar mSpinny;
        @BindView(R.id.extra_padding_when_expanded) View mExtraPadding;

        @BindView(R.id.art) BCImageView mArtView;
        @BindView(R.id.title) TextView mTitleView;
        @BindView(R.id.artist) TextView mArtistView;
        @BindView(R.id.track_plays) TextView mPlaysView;
        @BindView(R.id.track_plays_caption) TextView mPlaysCaption;
        @BindView(R.id.unique_listeners) TextView mListenersView;
        @BindView(R.id.unique_listeners_caption) TextView mListenersCaption;
        @BindView(R.id.indicator_thingie) TextView mIndicatorThingie;

        @BindView(R.id.track_number) TextView mTrackNumberView;
        @BindView(R.id.stacked_bars) StackedBarGraph mStackedBars;

        public ViewHolder(final View view) {
            super(view);
            ButterKnife.bind(this, view);

            // Bars are set up once per holder. The colour order (complete, partial, skip) matches
            // the order used by setTopLabels and setProportions.
            if (mStackedBars != null) {
                mStackedBars.setColors(0xff70b849, 0xffabdb91, 0xffd1f0c0);
                mStackedBars.setBottomLabels("complete", "partial", "skip");
            }

            // Only tralbum layouts contain the indicator, so only those rows respond to taps.
            if (mIndicatorThingie != null) // tralbum row
                view.setOnClickListener(this);
        }

        /**
         * The plays and listeners captions use the singular string only when the count is exactly
         * 1. With no listeners, both listener views go INVISIBLE rather than GONE, so they keep
         * their space in the layout.
         */
        private void bindTralbum(ItemStats.Plays album) {
            assert mArtView != null;
            assert mTitleView != null;
            assert mArtistView != null;
            assert mPlaysView != null;
            assert mPlaysCaption != null;
            assert mListenersView != null;
            assert mListenersCaption != null;

            Localizer localizer = Platform.getLocalizer();

            mArtView.setImageId(album.getArtID());
            mTitleView.setText(album.getTitle());
            mArtistView.setText(itemView.getContext().getString(R.string.by_artist_template, album.getArtist()));

            mPlaysView.setText(localizer.formatCount(album.getPlayTotal()));
            mPlaysCaption.setText((album.getPlayTotal() == 1 ? R.string.track_play : R.string.track_plays));

            if (album.getListeners() > 0) {
                mListenersView.setVisibility(View.VISIBLE);
                mListenersCaption.setVisibility(View.VISIBLE);
                mListenersView.setText(localizer.formatCount(album.getListeners()));
                mListenersCaption.setText(
                        album.getListeners() == 1 ?
                                R.string.unique_listener : R.string.unique_listeners);
            } else {
                mListenersView.setVisibility(View.INVISIBLE);
                mListenersCaption.setVisibility(View.INVISIBLE);
            }
        }

        private void bindPlayStats(ItemStats.Plays tralbum) {
            // Each share is divided by the item's own total. Example: 60 complete, 30 partial and
            // 10 skips out of 100 give proportions 0.6, 0.3 and 0.1.
            int totalPlays = tralbum.getPlayTotal();

            Localizer localizer = Platform.getLocalizer();
            assert mStackedBars != null;
            mStackedBars.setTopLabels(
                    localizer.formatCount(tralbum.getPlayComplete()),
                    localizer.formatCount(tralbum.getPlayPartials()),
                    localizer.formatCount(tralbum.getPlaySkips()));

            mStackedBars.setProportions(
                    (float)tralbum.getPlayComplete() / totalPlays,
                    (float)tralbum.getPlayPartials() / totalPlays,
                    (float)tralbum.getPlaySkips() / totalPlays);
        }

        /**
         * trackOffset is a zero-based index into tralbum.getTracks(). maxTrackPlays is the
         * denominator for every bar in the list.
         */
        private void bindTrack(ItemStats.Plays tralbum, int trackOffset, int maxTrackPlays) {
            assert mTrackNumberView != null;
            assert mTitleView != null;
            assert mPlaysView != null;
            assert mStackedBars != null;

            ItemStats.Plays[] tracks = tralbum.getTracks();
            if (tracks == null) {
                throw new AssertionError("Cannot render track list item for standalone track stats");
            }

            ((TableBoxLayout) itemView).setPartForPosition(trackOffset, tracks.length);
            // Index and count are passed to the TableBoxLayout, so this row must be inflated from
            // a layout whose root is that type.
            ItemStats.Plays track = tracks[trackOffset];

            // Shown one-based, so trackOffset 0 prints "1.".
            mTrackNumberView.setText(trackOffset + 1 + ".");
            mTitleView.setText(track.getTitle());

            // Holders are reused across tracks, so the zero-play branch and the later branches
            // must each reset the title's enabled state and the bar visibility.
            if (track.getPlayTotal() == 0) {
                // track with no plays
                mTitleView.setEnabled(false);
                mPlaysView.setText(null);
                mStackedBars.setVisibility(View.GONE);
                return;
            } else {
                mTitleView.setEnabled(true);
            }

            if (track.getPlayTotal() == 1) {
                mPlaysView.setText(R.string.one_play);
            } else {
                mPlaysView.setText(
                    itemView.getContext().getString(R.string.n_plays_template,
                            Platform.getLocalizer().formatCount(track.getPlayTotal())));
            }

            mStackedBars.setVisibility(View.VISIBLE);
            Localizer localizer = Platform.getLocalizer();
            // Clears the bottom labels the constructor set, because track rows show only top
            // labels.
            mStackedBars.setBottomLabels((String[])null);
            mStackedBars.setTopLabels(
                    localizer.formatCount(track.getPlayComplete()),
                    localizer.formatCount(track.getPlayPartials()),
                    localizer.formatCount(track.getPlaySkips()));

            // bars are scaled against the most-played track
            mStackedBars.setProportions(
                    (float)track.getPlayComplete() / maxTrackPlays,
                    (float)track.getPlayPartials() / maxTrackPlays,
                    (float)track.getPlaySkips() / maxTrackPlays);

        }

        @Override
        public void onClick(View v) {
            // Uses the group index stored by the last bindRow.
            PlayStatsRecyclerAdapter.this.toggleSelection(position);
        }
    }

    /**
     * Casts entries of getItemStats() to Plays and throws AssertionError while stats are still
     * null. bindRow returns early for extra rows before it reaches this call.
     */
    private ItemStats.Plays selectPosition(int position) {
        if (getItemStats() == null)
            throw new AssertionError("Tried to get play stats at index " + position + " before stats are available");
        return (ItemStats.Plays) getItemStats().get(position);
    }

}
