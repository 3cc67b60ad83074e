/*
 * Shows the selected band's merch as a searchable list: a search row at the top, then one row per
 * item matching the current search. The fragment observes both the band's merch collection and the
 * sync controller, and each notification re-reads the filtered items, refreshes the item rows,
 * updates the empty-merch overlay and shows any sync error in a snackbar. Text typed in the search
 * row goes through a debouncer before it reaches the merch collection, and tapping an item opens
 * its editor. The observers registered in onCreateView are removed in onDestroyView, so those two
 * steps must stay paired.
 */
package com.mivevex.artistapp.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.debounce.Debouncer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.mivevex.android.shared.BCImageView;
import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.android.shared.GroupedAdapter;
import com.mivevex.artistapp.ArtistApp;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandMerchItems;
import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.image.ImageId;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MerchListFragment extends TabPageFragment implements Observer {
    @BindView(R.id.recycler_view)
    RecyclerView mRecyclerView;

    @BindView(R.id.why_merch_overlay)
    View mWhyMerchOverlay;

    private MerchListAdapter adapter;
    private Snackbar snackbar;

    /**
     * The runnable reads searchTerms when it runs rather than capturing a value, so it always
     * applies the latest text the search row stored.
     */
    private final Debouncer searchDebouncer = new Debouncer(new Runnable() {
        @Override
        public void run() {
            applySearchTerms(searchTerms);
        }
    });
    /**
     * Written by SearchViewHolder.onTextChanged and read only by the debounced runnable.
     */
    private String searchTerms;

    private BandMerchItems merchItems;
    /**
     * The rows the adapter shows for group 1; each refresh in update or applySearchTerms is
     * followed by notifyGroupChanged(1) so the rows match this list.
     */
    private List<MerchItem> filteredItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.merch_list_fragment, container, false);
        ButterKnife.bind(this, v);

        Band band = User.getLoggedInSelectedBand();
        assert band != null;
        merchItems = band.getMerchItems();
        filteredItems = merchItems.getFilteredItems();
        // These two registrations make update run after merch changes and after syncs;
        // onDestroyView removes both.
        merchItems.getObservable().addObserver(this);
        SyncController.getInstance().getSyncObservable().addObserver(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(adapter = new MerchListAdapter());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateOverlayVisibility();
    }

    @Override
    public void onDestroyView() {
        // Deregistering before the view is torn down stops update from reaching the adapter and
        // overlay of a destroyed view.
        merchItems.getObservable().deleteObserver(this);
        SyncController.getInstance().getSyncObservable().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();
        // initiate sync
        if (merchItems.getItems() == null) {
            // A null list means the items are not known yet, so a sync is started and its result
            // arrives in update; metrics are recorded only once the list is known.
            SyncController.getInstance().syncNow();
        } else {
            // record whether the band has merch items or not
            if (merchItems.getItems().size() == 0) {
                Metrics.record(Metrics.EventType.MERCH_LIST_VIEW_EMPTY);
            } else {
                Metrics.record(Metrics.EventType.MERCH_LIST_VIEW_NOT_EMPTY);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            hideKeyboard();
        }
    }

    @Override
    public String getTitle() {
        return ArtistApp.getInstance().getString(R.string.merch_page_title);
    }

    @Override
    protected void scrollToTop(boolean smooth) {
        if (smooth) {
            mRecyclerView.smoothScrollToPosition(0);
        } else {
            mRecyclerView.scrollToPosition(0);
        }
    }

    private void updateOverlayVisibility() {
        // hide overlay if merch is present, or if it's unknown
        boolean showOverlay = merchItems.getItems() != null && merchItems.getItems().size() == 0;
        mWhyMerchOverlay.setVisibility(showOverlay ? View.VISIBLE : View.GONE);
    }

    @OnClick
    void onWhyMerchClick() {
        Metrics.record(Metrics.EventType.MERCH_LIST_WHY_MERCH_TAP);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent is started only when some activity can handle it; otherwise the tap records
        // the metric and does nothing else.
        intent.setData(Uri.parse("https://artists.example/why_merch"));
        if (intent.resolveActivity(getBaseActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    // Observer callback

    @Override
    public void update(Observable observable, Object o) {
        // update item list
        filteredItems = merchItems.getFilteredItems();
        // Only group 1 is notified; rebinding group 0 would call setText on the search field and
        // fire its text watcher.
        adapter.notifyGroupChanged(1);

        updateOverlayVisibility();
        // Every notification dismisses the previous snackbar, so an error stays on screen only
        // until the next merch or sync change.
        dismissSnackbar();
        // show error if applicable
        if (o instanceof SyncController.SyncResult) {
            SyncController.SyncResult result = (SyncController.SyncResult)o;
            if (result.error != null) {
                showError(result.error);
            }
        }
    }

    private void showError(Throwable error) {
        // A snackbar needs the fragment's view, so an error arriving while there is no view is
        // dropped.
        if (getView() != null) {
            snackbar = Snackbar.make(getView(), error.getLocalizedMessage(), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
    }

    private void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    private void applySearchTerms(String terms) {
        // The list is re-read and group 1 redrawn only when setSearchTerms returns true; a false
        // result leaves the rows as they are.
        if (merchItems.setSearchTerms(terms)) {
            filteredItems = merchItems.getFilteredItems();
            adapter.notifyGroupChanged(1);
        }
    }

    // RecyclerView section

    private class MerchListAdapter extends GroupedAdapter {
        @Override
        public MerchRowViewHolder onCreateViewHolder(ViewGroup parent, int layout) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(layout, parent, false);
            // The view type is the layout resource id returned by getChildItemViewType, so the
            // layout just inflated decides which holder wraps it; any other id throws.
            switch (layout) {
                case R.layout.merch_list_search_row:
                    return new SearchViewHolder(view);
                case R.layout.merch_list_item:
                    return new ItemViewHolder(view);
                default:
                    throw new AssertionError("bad view type " + layout);
            }
        }

        @Override
        public int getChildCount(int group) {
            switch (group) {
                case 0: return 1;
                // A null filtered list counts as zero item rows, leaving only the search row.
                case 1: return filteredItems == null ? 0 : filteredItems.size();
                default: throw new AssertionError("bad group index " + group);
            }
        }

        @Override
        public int getTotalChildCount() {
            // Two is the group count, matching the indexes 0 and 1 that getChildCount and
            // getChildItemViewType handle; both throw for any other index.
            return 2;
        }

        @Override
        public int getChildItemViewType(int group, int child) {
            switch (group) {
                case 0: return R.layout.merch_list_search_row;
                case 1: return R.layout.merch_list_item;
                default: throw new AssertionError("bad group index " + group);
            }
        }

        @Override
        public void onBindChildViewHolder(RecyclerView.ViewHolder holder, int group, int child) {
            bindViewHolder((MerchRowViewHolder)holder, group, child);
        }

        public void bindViewHolder(MerchRowViewHolder rawHolder, int group, int child) {
            switch (group) {
                case 0:
                    SearchViewHolder searchHolder = (SearchViewHolder)rawHolder;
                    // setText here fires the field's text watcher, so binding the search row also
                    // stores the terms and triggers the debouncer.
                    searchHolder.searchField.setText(merchItems.getSearchTerms());
                    break;
                case 1:
                    assert filteredItems != null;
                    ItemViewHolder itemHolder = (ItemViewHolder)rawHolder;
                    // child indexes filteredItems directly, which holds because getChildCount
                    // reported that list's size for group 1.
                    MerchItem item = filteredItems.get(child);
                    itemHolder.bindItem(item);
                    break;
            }
        }
    }

    private abstract class MerchRowViewHolder extends RecyclerView.ViewHolder {
        public MerchRowViewHolder(View v) {
            super(v);
        }
    }

    class ItemViewHolder extends MerchRowViewHolder implements View.OnClickListener, Observer {
        @BindView(R.id.art)
        BCImageView art;

        @BindView(R.id.art_placeholder)
        ImageView artPlaceholder;

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.type)
        TextView type;

        @BindView(R.id.private_badge)
        TextView privateBadge;

        /**
         * The item currently shown and observed; bindItem replaces it, and onClick and update read
         * it.
         */
        private MerchItem item;

        private ItemViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            v.setClickable(true);
            v.setOnClickListener(this);
        }

        private void bindItem(MerchItem item) {
            // disconnect from old item
            if (this.item != null) {
                // A recycled holder is rebound to other items, so the previous item's registration
                // is removed before observing the new one.
                this.item.getObservable().deleteObserver(this);
            }

            this.item = item;
            // listen for updates
            item.getObservable().addObserver(this);

            ImageId artId = item.getImageID();
            art.setImageId(artId);
            // show the placeholder box when there's no artwork
            art.setVisibility(artId == null ? View.INVISIBLE : View.VISIBLE);
            artPlaceholder.setVisibility(artId == null ? View.VISIBLE : View.INVISIBLE);

            title.setText(item.getFullTitle());

            type.setText(item.getArtistAndTypeString());

            // GONE, not INVISIBLE, so a row for an item that is not private reserves no space for
            // the badge.
            privateBadge.setVisibility(item.getVisibility() == MerchItem.Visibility.PRIVATE ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {
            ArtistApp.getInstance().showEditMerch(getBaseActivity(), item.getID());
        }

        /**
         * java.util.Observable notifies from a copy of its observer list, so bindItem may remove
         * and re-add this holder during the notification.
         */
        @Override
        public void update(Observable observable, Object o) {
            // rebind the whole list item, since any field may have changed
            bindItem(item);
        }
    }

    class SearchViewHolder extends MerchRowViewHolder {
        @BindView(R.id.search_field)
        EditText searchField;

        @BindView(R.id.search_clear)
        View searchClear;

        private SearchViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // The clear button starts hidden; onTextChanged shows it only while the field holds
            // text.
            searchClear.setVisibility(View.INVISIBLE);
        }

        @OnClick
        void onClear() {
            // Clearing the text fires onTextChanged, which empties searchTerms, triggers the
            // debouncer and hides the clear button.
            searchField.setText(null);
        }

        @OnTextChanged
        void onTextChanged() {
            // Example: typing "tee" stores "tee", triggers the debouncer and shows the clear
            // button; deleting back to "" hides the button again.
            searchTerms = searchField.getText().toString();
            searchDebouncer.trigger();
            searchClear.setVisibility(searchTerms.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
