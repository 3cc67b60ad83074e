/*
 * Base for grouped RecyclerView adapters that list one slice's item stats. There is one group per
 * item, plus a trailing extra group of filler rows. While attached, the adapter observes the slice
 * and reloads its list on List notifications. It tracks at most one expanded group:
 * toggleSelection expands or collapses a group and scrolls it into view. Subclasses give the
 * expanded child count through getExpandedViewType and react in onSelectionChanged.
 */
package com.mivevex.artistapp.stats;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.ItemStats;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Base adapter for the stats of a slice. Keeps the item stats in sync with the slice while
 * attached and tracks which row is expanded.
 */
public abstract class SliceStatsAdapter<VH extends RecyclerView.ViewHolder>
        extends GroupedAdapter<VH>
        implements Observer {
    private final BandStats.Slice slice;
    private List<? extends ItemStats> itemStats;
    /**
     * A value of -1 means no group is expanded.
     */
    private int selectedPosition = -1;
    /**
     * This is non-null only between attach and detach. Scrolling and the filler-row count both
     * depend on it.
     */
    private RecyclerView recyclerView;

    public SliceStatsAdapter(final BandStats.Slice slice) {
        super();
        this.slice = slice;
        this.itemStats = slice.getItemStats();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The list is re-read here because the slice may have changed while detached, when no
        // updates were observed.
        itemStats = slice.getItemStats();
        slice.getObservable().addObserver(this);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        slice.getObservable().deleteObserver(this);
        this.recyclerView = null;
    }

    @Override
    public void update(final Observable o, final Object arg) {
        // Only notifications whose argument is a List trigger a reload. The argument itself is
        // ignored and the list is fetched from the slice again.
        if ((arg instanceof List)) {
            this.itemStats = slice.getItemStats();
            notifyDataSetChanged();
        }
    }

    List<? extends ItemStats> getItemStats() {
        return itemStats;
    }

    int getSelectedPosition() {
        return selectedPosition;
    }

    private void selectPosition(final int newPosition) {
        if (newPosition == selectedPosition) {
            return;
        }

        int oldPosition = selectedPosition;

        // The selection is cleared before notifying the old group, so its rebind sees it collapsed
        // with 2 children.
        selectedPosition = -1;
        if (oldPosition >= 0) {
            notifyGroupChanged(oldPosition);
        }
        selectedPosition = newPosition;
        if (newPosition >= 0) {
            notifyGroupChanged(newPosition);
            // This is called only when a group becomes expanded, never on a plain collapse.
            onSelectionChanged();
        }
        // The new group is scrolled to if there is one; on collapse, the old one is. For example,
        // toggling group 3 off scrolls to group 3's first child.
        int positionToShow;
        if (newPosition >= 0) {
            positionToShow = newPosition;
        }
        else if (oldPosition >= 0) {
            positionToShow = oldPosition;
        }
        else {
            positionToShow = -1;
        }

        if ((positionToShow >= 0) && (recyclerView != null)) {
            recyclerView.smoothScrollToPosition(getChildPosition(positionToShow, 0));
        }
    }


    void toggleSelection(final int position) {
        if (position == getSelectedPosition()) {
            selectPosition(-1);
        }
        else {
            selectPosition(position);
        }
    }

    @Override
    public int getTotalChildCount() {
        // The extra "+1" is the trailing group that holds filler rows.
        return getItemStatsCount() + 1;
    }

    @Override
    public int getChildCount(final int groupIndex) {
        if (groupIndex >= getItemStatsCount()) {
            // Filler rows pad a short list to the visible height. For example, 6 visible rows and
            // 4 items give 2 fillers, never fewer than 0.
            return Math.max(0, getVisibleItemCount() - getItemStatsCount());
        }
        // A collapsed group always has 2 children, while the expanded group's count comes from the
        // subclass.
        return (groupIndex == selectedPosition) ? getExpandedViewType(groupIndex) : 2;
    }

    private int getItemStatsCount() {
        return getItemStats() == null ? 0 : getItemStats().size();
    }

    // Number of 109dp rows that fit into the list height left after 170dp of other content.
    private int getVisibleItemCount() {
        if (recyclerView == null) {
            return 0;
        }

        final float density = recyclerView.getResources().getDisplayMetrics().density;

        // For example, a 1000px tall list at density 2 gives (1000 - 340) / 218 = 3.03, which
        // rounds up to 4 rows.
        return (int) Math.ceil((recyclerView.getHeight() - 170f * density) / (density * 109f));
    }

    abstract void onSelectionChanged();

    protected abstract int getExpandedViewType(final int groupIndex);

    /**
     * Groups at or past the item count are the filler group.
     */
    boolean isExtraRow(final int groupIndex) {
        return groupIndex >= getItemStatsCount();
    }
}
