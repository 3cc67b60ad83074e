package com.mivevex.android.shared;

import android.util.Pair;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import com.mivevex.shared.util.BCLog;

import java.util.Arrays;

/**
 * This RecyclerView adapter organizes its items into "groups", each of which contains its own
 * number of children.
 */
public abstract class GroupedAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

  private static final BCLog LOG = BCLog.UI;

  // If not null, groupOffsets is a zero-based array of integers. By definition, it contains one greater
  // than the number of groups in the adapter, and the last element always contains the adapter's
  // total child count. Each element tracks the integer index at which that group's children begin;
  // thus, the first group's children, if they exist, always begin at index 0, and groupOffsets[1] will
  // always be equal to the number of children in group 0.
  private int[] groupOffsets;

  // Set to true during internal updates that we expect to be "structural" changes to the group
  // layout; while set, the registered observer ignores the resulting item range notifications.
  private boolean updatingStructure = false;

  public GroupedAdapter() {
    this(false);
  }

  public GroupedAdapter(boolean hasStableIds) {
    super();
    setHasStableIds(hasStableIds);
    // Keeps groupOffsets in step with plain item notifications. onChanged() drops the cache, and
    // item inserts and removals shift the offsets of later groups.
    registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
          LOG.verbose(GroupedAdapter.this, "wholesale change invalidating cached group positions");
        }
        groupOffsets = null;
      }

      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        // The group methods have already rewritten groupOffsets before notifying. Shifting again
        // here would count the change twice.
        if (updatingStructure) {
          if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
            LOG.verbose(GroupedAdapter.this, "ignoring onItemRangeInserted during structural group change");
          }
          return;
        }
        // The range is credited to the group holding positionStart, so a plain item insert never
        // creates a group. At a boundary, it goes to the later group.
        int group = findGroup(positionStart).first;
        shiftOffsets(group, itemCount);
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
          LOG.verbose(GroupedAdapter.this, "onItemRangeInserted", itemCount, "children in group", group);
        }
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        if (updatingStructure) {
          if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
            LOG.verbose(GroupedAdapter.this, "ignoring onItemRangeRemoved during structural group change");
          }
          return;
        }
        int group = findGroup(positionStart).first;
        shiftOffsets(group, -itemCount);
        if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
          LOG.verbose(GroupedAdapter.this, "onItemRangeRemoved", itemCount, "children in group", group);
        }
      }
    });
  }

  /**
   * Subclass implements to return the number of children in the given group.
   */
  public abstract int getChildCount(int group);

  /**
   * Subclass implements to return the number of groups in this adapter.
   */
  public abstract int getTotalChildCount();

  /**
   * Subclass implements to return the item view type for the given group and child position, as it
   * would be returned by {@link #getItemViewType(int)}.
   */
  public abstract int getChildItemViewType(int group, int child);

  /**
   * Subclass implements to populate the given ViewHolder with data for the given group
   * and child position, as it would for {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}
   */
  public abstract void onBindChildViewHolder(VH holder, int group, int child);

  /**
   * Adds shiftAmount to every offset after fromIndex, meaning the start of each later group and
   * the total. The group's own start does not move.
   */
  private void shiftOffsets(int fromIndex, int shiftAmount) {
    for (int i = fromIndex + 1; i < groupOffsets.length; i++) {
      groupOffsets[i] += shiftAmount;
    }
  }

  /**
   * Throws if this adapter isn't displaying the given group index.
   * Otherwise, is equivalent to calling {@link #notifyItemChanged(int)} on each child view.
   */
  public final void notifyGroupChanged(int group) {
    if (groupOffsets == null) {
      LOG.warn(this, "notifyGroupChanged(" + group + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    // Compares the cached child count with the subclass's current count. Equal counts give one
    // change notification. Otherwise the shared prefix is reported changed and the tail is
    // inserted or removed. Example: group 0 going from 3 to 5 in {0, 3, 5} gives changed(0, 3),
    // inserted(3, 2) and offsets {0, 5, 7}.
    int oldStartIndex = groupOffsets[group];
    int oldEndIndex = groupOffsets[group + 1];
    int movedRange = oldEndIndex - oldStartIndex;
    int newMovedRange = getChildCount(group);
    int deltaElements = newMovedRange - movedRange;
    if (deltaElements == 0) {
      notifyItemRangeChanged(oldStartIndex, newMovedRange);
    }
    else {
      // Offsets are updated before notifying, so any read triggered by the notifications sees the
      // new layout.
      shiftOffsets(group, deltaElements);
      try {
        updatingStructure = true;
        if (deltaElements > 0) {
          // inserting new elements
          notifyItemRangeChanged(oldStartIndex, movedRange);
          notifyItemRangeInserted(oldStartIndex + movedRange, deltaElements);
        }
        else {
          // removing deleted elements
          notifyItemRangeChanged(oldStartIndex, newMovedRange);
          notifyItemRangeRemoved(oldStartIndex + newMovedRange, -deltaElements);
        }
      }
      finally {
        updatingStructure = false;
      }
    }
  }

  public final void notifyGroupRangeInserted(int startGroupPosition, int groupCount) {
    if (groupOffsets == null) {
      LOG.warn(this,
          "notifyGroupRangeInserted(" + startGroupPosition + ", " +
              groupCount + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    // Example: inserting one group of 4 children at position 1 into {0, 3, 5} copies to {0, 3, _,
    // 5}, fills in 7, shifts the total to 9, and notifies inserted(3, 4).
    int startingIndex = groupOffsets[startGroupPosition];
    int[] oldGroupOffsets = groupOffsets;
    int[] newGroupOffsets = new int[groupOffsets.length + groupCount];
    // only need to copy out groups up to the range being inserted; the rest maintain their previous
    // relative offsets, so just increase by the new elements' total child count.
    System.arraycopy(groupOffsets, 0, newGroupOffsets, 0, startGroupPosition + 1);
    if (startGroupPosition < groupOffsets.length - 1) {
      System.arraycopy(groupOffsets, startGroupPosition + 1, newGroupOffsets, startGroupPosition + 1 + groupCount,
          groupOffsets.length - startGroupPosition - 1);
    }
    groupOffsets = newGroupOffsets;
    int movedRange = 0;
    for (int i = 0; i < groupCount; i++) {
      int newGroupPosition = startGroupPosition + i;
      int groupTotalChildCount = getChildCount(newGroupPosition);
      groupOffsets[newGroupPosition + 1] = groupOffsets[newGroupPosition] + groupTotalChildCount;
      movedRange += groupTotalChildCount;
    }
    // Later groups keep their spacing and move by the number of children just inserted.
    shiftOffsets(startGroupPosition + groupCount, movedRange);

    if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
      LOG.verbose(this, "Inserting", groupCount, "groups at", startGroupPosition, "with", movedRange, "total children");
      LOG.verbose("before:", Arrays.toString(oldGroupOffsets));
      LOG.verbose("after: ", Arrays.toString(groupOffsets));
    }

    try {
      updatingStructure = true;
      notifyItemRangeInserted(startingIndex, movedRange);
    }
    finally {
      updatingStructure = false;
    }
  }

  /**
   * Throws if this adapter isn't displaying the given group index.
   * Otherwise, is equivalent to and calls through to {@link #notifyItemRangeRemoved(int, int)} with
   * the given row index and a count of 1 (one).
   */
  public final void notifyGroupRemoved(int groupPosition) {
    notifyGroupRangeRemoved(groupPosition, 1);
  }

  /**
   * Throws if this adapter isn't displaying the given group indexes.
   * Otherwise, removes the given range of groups and calls through to
   * {@link #notifyItemRangeRemoved(int, int)} for their children.
   */
  public final void notifyGroupRangeRemoved(int startGroupPosition, int groupCount) {
    if (groupOffsets == null) {
      LOG.warn(this,
          "notifyGroupRangeRemoved(" + startGroupPosition + ", " +
              groupCount + ") called before the current data set has been rendered; ignoring.");
      return;
    }

    // Example: removing group 1 from {0, 3, 7, 9} removes 4 children, copies to {0, 3, 9}, shifts
    // to {0, 3, 5}, and notifies removed(3, 4).
    int oldStartIndex = groupOffsets[startGroupPosition];
    int oldEndIndex = groupOffsets[startGroupPosition + groupCount];
    int removedRange = oldEndIndex - oldStartIndex;

    int[] oldGroupOffsets = groupOffsets;
    int[] newGroupOffsets = new int[groupOffsets.length - groupCount];
    // only need to copy out groups up to the range being removed, and from the first group after;
    // the rest maintain their previous relative offsets, so just shift them by the removed elements'
    // total child count.
    System.arraycopy(groupOffsets, 0, newGroupOffsets, 0, startGroupPosition + 1);
    if (startGroupPosition + groupCount < groupOffsets.length - 1) {
      System.arraycopy(groupOffsets, startGroupPosition + groupCount + 1, newGroupOffsets,
          startGroupPosition + 1, newGroupOffsets.length - startGroupPosition - 1);
    }
    groupOffsets = newGroupOffsets;
    // startGroupPosition now begins the first surviving later group. Every offset after it moves
    // down by the removed children.
    shiftOffsets(startGroupPosition, -removedRange);

    if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
      LOG.verbose(this, "Removing", groupCount, "groups at", startGroupPosition, "with", removedRange, "total children");
      LOG.verbose("before:", Arrays.toString(oldGroupOffsets));
      LOG.verbose("after: ", Arrays.toString(newGroupOffsets));
    }

    try {
      updatingStructure = true;
      notifyItemRangeRemoved(oldStartIndex, removedRange);
    }
    finally {
      updatingStructure = false;
    }
  }

  /**
   * Returns {@code itemPosition}, the index into the adapter of the given {@code child} in the given
   * {@code group}. It is the {@code #(child)}th child of the {@code #(group)}th group.
   */
  public int getChildPosition(int group, int child) {
    ensureOffsets();
    return groupOffsets[group] + child;
  }

  /**
   * Returns a {@link Pair} specifying the group index and child index covering the given absolute
   * item position in the adapter.
   */
  public Pair<Integer, Integer> findGroup(int itemPosition) {
    ensureOffsets();
    int group = Arrays.binarySearch(groupOffsets, itemPosition);
    if (group >= 0) {
      // An itemPosition equal to the total falls just past the end of the last group.
      if (group == groupOffsets.length - 1) {
        group--;
      }
      // binarySearch may land on any of several equal offsets. Advancing past empty groups returns
      // the group whose first child is itemPosition. Example: in {0, 3, 3, 5}, position 3 gives
      // group 2, child 0.
      while (group + 2 < groupOffsets.length && groupOffsets[group + 1] == itemPosition) {
        group++;
      }
      return Pair.create(group, itemPosition - groupOffsets[group]);
    }
    else {
      // The value returned when not found is -(insertion point) - 1 of where the position would be
      // inserted into the array. We want the group before that; thus we get exactly the index of the
      // correct group.
      group = -group - 1 - 1;
      int positionInGroup = itemPosition - groupOffsets[group];
      return Pair.create(group, positionInGroup);
    }
  }

  /**
   * Ensure that {@link #groupOffsets} exists and has been populated. This operation is lazy.
   */
  private void ensureOffsets() {
    // getTotalChildCount() is used here as the number of groups. Example: child counts 3, 0, 2
    // give {0, 3, 3, 5} and an item count of 5.
    if (groupOffsets == null) {
      groupOffsets = new int[getTotalChildCount() + 1];
      groupOffsets[0] = 0;
      for (int i = 0; i < groupOffsets.length - 1; i++) {
        groupOffsets[i + 1] = groupOffsets[i] + getChildCount(i);
      }
    }
  }

  @Override
  public void onBindViewHolder(VH holder, int itemPosition) {
    Pair<Integer, Integer> groupData = findGroup(itemPosition);
    onBindChildViewHolder(holder, groupData.first, groupData.second);
  }

  @Override
  public int getItemCount() {
    ensureOffsets();
    return groupOffsets[groupOffsets.length - 1];
  }

  @Override
  public int getItemViewType(int itemPosition) {
    Pair<Integer, Integer> groupData = findGroup(itemPosition);
    return getChildItemViewType(groupData.first, groupData.second);
  }

}
