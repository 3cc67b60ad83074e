/*
 * Shows a band's merch orders as two lists, unshipped and shipped, that the user switches between,
 * with a debounced search, an artist filter and overlays for the no-merch and no-orders cases.
 * onCreateView binds views and builds one adapter over each order list from the logged-in band's
 * BandMerchOrders. Search and filter changes go into that shared BandMerchOrders, then the shown
 * list is refreshed and both adapters are notified. Ship and edit-address screens return through
 * onActivityResult, and marking as unshipped runs as a background task. Both paths end in
 * applyShipment. Observers added in onResume and removed in onPause refresh stale data and redraw
 * the overlays.
 */
package com.mivevex.artistapp.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.debounce.Debouncer;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.ListDialogFragment;
import com.mivevex.android.shared.widget.SegmentedRadio;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandMerchOrders;
import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.widget.ArtistFilterButton;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also supplies the controller for the artist filter dialog, whose save() applies the chosen
 * artist to the order lists.
 */
public class MerchOrdersFragment extends BaseFragment implements ListDialogFragment.ControllerProvider {

    @BindView(R.id.orders_list) RecyclerView mTableView;
    @BindView(R.id.search_field) EditText mSearchField;
    @BindView(R.id.search_clear) ImageButton mSearchClear;
    @BindView(R.id.why_merch_overlay) View mWhyMerchOverlay;
    @BindView(R.id.no_orders_overlay) View mNoOrdersOverlay;
    @BindView(R.id.shipped_group) RadioGroup mShippedGroup;
    @BindView(R.id.unshipped) SegmentedRadio mUnshippedWidget;
    @BindView(R.id.artist_filter_button) ArtistFilterButton mArtistFilterButton;

    private LinearLayoutManager layoutManager;
    /**
     * Both adapters live for the whole view; the table swaps between them rather than rebuilding,
     * so each keeps its scroll state and data.
     */
    private MerchOrdersRecyclerAdapter unshippedAdapter, shippedAdapter;

    /**
     * Runs the search once typing settles; it always reads the field's current text, not the text
     * at the time of the trigger.
     */
    private final Debouncer searchDebouncer = new Debouncer(new Runnable() {
        @Override
        public void run() {
            applySearchTerms(mSearchField.getText().toString());
        }
    });

    /**
     * Set in onCreateView and read by almost every method, so those methods depend on onCreateView
     * having run.
     */
    private Band band;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_merch_orders, container, false);
        ButterKnife.bind(this, result);

        layoutManager = new LinearLayoutManager(result.getContext());
        mTableView.setLayoutManager(layoutManager);

        // Every later method dereferences band, so a logged-in user with a selected band is a
        // precondition for this screen.
        band = User.getLoggedInSelectedBand();
        assert(band != null);

        unshippedAdapter = new MerchOrdersRecyclerAdapter(band.getMerchOrders().getUnshippedOrders(), this);
        shippedAdapter = new MerchOrdersRecyclerAdapter(band.getMerchOrders().getShippedOrders(), this);

        // custom views and listeners

        mSearchClear.setVisibility(View.GONE);
        
        // The unshipped list is shown first, which matches the unshipped radio being the default
        // selection.
        mTableView.setAdapter(unshippedAdapter);
        mTableView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a drag started by the user hides the keyboard; flings and programmatic
                // scrolls that settle do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // hide keyboard when scrolling table
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                }
            }
        });

        mShippedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any checked id other than the unshipped radio, including -1 when the group is
                // cleared, selects the shipped table.
                if (i == R.id.unshipped) {
                    showUnshippedTable();
                } else {
                    showShippedTable();
                }
            }
        });

        // Only label bands can filter by artist, and the button starts on the filter already
        // stored in the band's orders.
        mArtistFilterButton.setVisibility(band.isLabel() ? View.VISIBLE : View.GONE);
        mArtistFilterButton.setSelectedArtistBandID(band.getMerchOrders().getArtistFilterBandID());

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {
                /* unused */
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                /* unused */
            }
            @Override
            public void afterTextChanged(Editable text) {
                // Clearing applies at once with null terms, so the full list returns without the
                // debounce delay. A pending debounced search is cancelled so it cannot re-apply
                // stale text after the clear.
                if (TextUtils.isEmpty(text)) {
                    // don't debounce clears
                    searchDebouncer.cancel();
                    applySearchTerms(null);
                    // INVISIBLE rather than GONE keeps the field's layout steady as text is typed
                    // and cleared.
                    mSearchClear.setVisibility(View.INVISIBLE);
                } else {
                    searchDebouncer.trigger();
                    mSearchClear.setVisibility(View.VISIBLE);
                }
            }
        });

        return result;
    }
    
    @Override
    protected void onFragmentShown() {
        super.onFragmentShown();

        // record event
        Metrics.record(Metrics.EventType.ORDERS_VIEW);

        // The three cases match the overlays: no merch at all, merch but no orders (no extra
        // event), and real sales. Only the last also counts a filter view for labels.
        if (hasNoMerch()) {
            Metrics.record(Metrics.EventType.ORDERS_NO_MERCH_VIEW);
        }
        else if (!hasMerchWithoutOrders()) {
            // we aren't showing placeholder messages
            Metrics.record(Metrics.EventType.ORDERS_VIEW_HAS_SALES);
            if (band.isLabel()) {
                Metrics.record(Metrics.EventType.LABEL_ARTIST_FILTER_VIEW);
            }
        }
    }

    /**
     * The click is wired to the search_clear button by the generated binding. Setting null text
     * fires afterTextChanged, which runs the immediate clear path.
     */
    @OnClick
    void onSearchClear()
    {
        mSearchField.setText(null);
    }

    /**
     * Stale data is refreshed and the overlays redrawn before the observers are registered. Each
     * registration is removed again in onPause().
     */
    @Override public void onResume()
    {
        super.onResume();
        refreshStaleOrders();
        updateOverlays();
        band.getMerchOrders().getTotalUnshippedOrdersObservable().addObserver(unshippedCountObserver);
        SyncController.getInstance().getSyncObservable().addObserver(syncObserver);
    }

    @Override public void onPause()
    {
        super.onPause();
        band.getMerchOrders().getTotalUnshippedOrdersObservable().deleteObserver(unshippedCountObserver);
        SyncController.getInstance().getSyncObservable().deleteObserver(syncObserver);
    }

    /**
     * Works on whichever adapter the table shows at the moment. Refreshes only when that list is
     * stale, no refresh is under way, and the first visible row is 0 or -1, which means scrolled
     * to the top or empty. A refresh never pulls a list out from under a user scrolled partway
     * down.
     */
    private void refreshStaleOrders() {
        @SuppressWarnings("ConstantConditions")
        BandMerchOrders.Orders activeOrders = ((MerchOrdersRecyclerAdapter)mTableView.getAdapter()).getOrders();
        if (LOG.isLoggable(BCLog.LogLevel.DEBUG)) {
            LOG.debug("MerchOrdersFragment.refreshIfStale for", activeOrders, "firstVisibleItemPosition:", layoutManager.findFirstVisibleItemPosition());
        }
        if (activeOrders.isStale() && !activeOrders.isRefreshing() && (layoutManager.findFirstVisibleItemPosition() <= 0)) {
            activeOrders.refresh();
        }
    }

    /**
     * True only when the band has zero orders and its merch list has been fetched and is empty. An
     * unfetched (null) list counts as having merch. Null gives hasMerch true, an empty list false,
     * and one item true.
     */
    private boolean hasNoMerch() {
        @SuppressWarnings("ConstantConditions")
        List<MerchItem> items = band.getMerchItems().getItems();
        // If the list hasn't been fetched yet, don't assume there is NO merch
        boolean hasMerch = !(items != null && items.size() <= 0);
        return band.getMerchOrders().hasZeroOrders() && !hasMerch;
    }

    /**
     * Same merch test as hasNoMerch but for the opposite case, zero orders and merch present or
     * not yet known. At most one of the two overlays can therefore be visible.
     */
    private boolean hasMerchWithoutOrders() {
        @SuppressWarnings("ConstantConditions")
        List<MerchItem> items = band.getMerchItems().getItems();
        // If the list hasn't been fetched yet, don't assume there is NO merch
        boolean hasMerch = !(items != null && items.size() <= 0);
        return band.getMerchOrders().hasZeroOrders() && hasMerch;
    }

    private void updateOverlays() {
        mWhyMerchOverlay.setVisibility(hasNoMerch() ? View.VISIBLE : View.GONE);
        mNoOrdersOverlay.setVisibility(hasMerchWithoutOrders() ? View.VISIBLE : View.GONE);

        updateUnshippedCount();
    }

    /**
     * A count of 3 shows the formatted unshipped_count string for 3. A count of 0 or less falls
     * back to the plain unshipped label.
     */
    private void updateUnshippedCount() {
        int unshippedCount = band.getMerchOrders().getTotalUnshippedOrders();
        String uTitle = unshippedCount > 0 ? getResources().getString(R.string.unshipped_count, unshippedCount) : getResources().getString(R.string.unshipped);
        mUnshippedWidget.setText(uTitle);
    }

    @OnClick
    void onWhyMerchClick()
    {
        Metrics.record(Metrics.EventType.ORDERS_WHY_MERCH_TAP);
        Intent selectArteryIntent = new Intent(Intent.ACTION_VIEW);
        selectArteryIntent.setData(Uri.parse("https://music.example/why_merch"));
        // The link opens only if some installed app can handle it, so a device with no browser
        // does nothing instead of throwing.
        if (selectArteryIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
            startActivity(selectArteryIntent);
        }
    }

    /**
     * Null clears the terms. setSearchTerms reports whether anything changed, so repeated
     * identical terms cause no refresh. Only the shown list is refreshed, but both adapters are
     * notified because the terms apply to both.
     */
    private void applySearchTerms(String searchTerms) {
        @SuppressWarnings("ConstantConditions")
        BandMerchOrders.Orders activeOrders = ((MerchOrdersRecyclerAdapter)mTableView.getAdapter()).getOrders();
        if (band.getMerchOrders().setSearchTerms(searchTerms)) {
            activeOrders.refresh();
            shippedAdapter.notifyDataSetChanged();
            unshippedAdapter.notifyDataSetChanged();

            // todo: update list to empty, show 0-of-0 overlay?
        }
    }


    @OnClick
    void onArtistFilterClick()
    {
        mArtistFilterButton.showArtistFilterDialog(this, 3);
    }

    // ListDialogFragment.ControllerProvider: for ArtistFilter
    @Override
    public ListDialogFragment.Controller createController(final ListDialogFragment dialog)
    {
        // selectedId 0 means no artist chosen and is passed on as null, both to the stored filter
        // and to the button label.
        return new ListDialogFragment.Controller(dialog) {

            @Override
            protected void save()
            {
                long selectedId = getSelectedId();
                BandMerchOrders.Orders activeOrders = ((MerchOrdersRecyclerAdapter)mTableView.getAdapter()).getOrders();
                // The filter goes on the shared orders object, so like search it affects both
                // lists; only the shown one is refreshed now.
                if (band.getMerchOrders().setArtistFilterBandID((selectedId != 0) ? selectedId : null)) {
                    activeOrders.refresh();
                    shippedAdapter.notifyDataSetChanged();
                    unshippedAdapter.notifyDataSetChanged();
                }

                mArtistFilterButton.setSelectedArtistBandID((selectedId != 0) ? selectedId : null);

                // Closes the dialog after saving, whether or not the filter changed.
                cancel();
            }
        };
    }

    @Override
    protected BaseFragment.NavMode getNavMode() {
        return BaseFragment.NavMode.HIDE;
    }

    private void showUnshippedTable()
    {
        // The newly shown list may itself be stale, so it is checked after the swap. The old rows
        // go at once, so the position test sees the new list and not the one scrolled before.
        mTableView.swapAdapter(unshippedAdapter, true);
        refreshStaleOrders();
    }

    private void showShippedTable()
    {
        // Same order as showUnshippedTable: swap first, then check staleness of the list now
        // shown.
        mTableView.swapAdapter(shippedAdapter, true);
        refreshStaleOrders();
    }

    /**
     * Request code 1 marks an address edit in onActivityResult. The payment id is how the result
     * is matched back to an order.
     */
    void startEditAddress(MerchOrder merchOrder, boolean isShipped) {
        Intent intent = new Intent(getContext(), EditOrderAddressActivity.class);
        intent.putExtra("com.mivevex.payment_id", merchOrder.getPaymentID());
        intent.putExtra("com.mivevex.shipped", isShipped);
        startActivityForResult(intent, 1);
    }

    /**
     * Request code 2 marks a shipment. ShipOrderActivity must return the payment id, sale item ids
     * and ship date.
     */
    void startShipOrder(MerchOrder merchOrder) {
        Intent intent = new Intent(getContext(), ShipOrderActivity.class);
        intent.putExtra("com.mivevex.payment_id", merchOrder.getPaymentID());
        startActivityForResult(intent, 2);
    }

    void markUnshipped(MerchOrder order) {
        // Runs on the thread pool, so this task can run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        new MarkUnshippedTask(band, order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * A null shipDate is passed from MarkUnshippedTask. Only the shown adapter moves the items;
     * the other adapter is just notified to redraw, and the unshipped count label is updated to
     * match.
     */
    private void applyShipment(MerchOrder order, long[] saleItemIDs, Date shipDate) {
        // update the order in the active list and refresh the other list

        final MerchOrdersRecyclerAdapter activeAdapter = (MerchOrdersRecyclerAdapter)(mTableView.getAdapter());
        // Whichever list is not on screen, worked out from the adapter identity.
        final MerchOrdersRecyclerAdapter inactiveAdapter = (activeAdapter == shippedAdapter) ? unshippedAdapter : shippedAdapter;

        activeAdapter.markItemsShipped(band.getMerchOrders(), order, saleItemIDs, shipDate);
        inactiveAdapter.notifyDataSetChanged();
        updateUnshippedCount();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);

        // The fragment can receive a result after its view state is gone; without a band there is
        // nothing to update.
        if (band == null) {
            LOG.debug("MerchOrdersFragment.onActivityResult: no band, ignoring");
            return;
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // A missing extra gives 0. Both adapters are asked to scroll, since the edited order
            // may be in either list.
            long paymentID = result.getLongExtra("com.mivevex.payment_id", 0);
            shippedAdapter.scrollToPayment(paymentID);
            unshippedAdapter.scrollToPayment(paymentID);
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            long paymentID = result.getLongExtra("com.mivevex.payment_id", 0);
            // Only cached unshipped orders can be shipped, so an id missing from that list is
            // logged and dropped.
            MerchOrder order = band.getMerchOrders().getUnshippedOrders().findOrderByPaymentID(paymentID);
            if (order == null) {
                LOG.error("ShipOrderActivity finished with a payment id that is not a cached unshipped order:", paymentID);
                return;
            }
            long[] saleItemIDs = result.getLongArrayExtra("com.mivevex.sale_item_ids");
            assert(saleItemIDs != null);
            Date shipDate = (Date)result.getSerializableExtra("com.mivevex.ship_date");
            assert(shipDate != null);

            applyShipment(order, saleItemIDs, shipDate);
        }
    }

    /**
     * Marks an order's shipped items as unshipped on the server, then moves them back in the lists
     * on the UI thread. A spinner covers the request.
     */
    private class MarkUnshippedTask extends SafeAsyncTask {

        private final long bandId;
        private final long paymentId;
        private final MerchOrder order;
        private final long[] saleItemIds;

        private MarkUnshippedTask(Band band, MerchOrder order) {
            super();
            // Ids are copied out on the UI thread so the background call uses only primitive
            // values. An order with 2 shipped items gives a 2-element saleItemIds.
            this.bandId = band.getID();
            this.order = order;
            this.paymentId = order.getPaymentID();
            this.saleItemIds = new long[order.getShippedItems().length];
            for (int ix = 0; ix < saleItemIds.length; ++ix) {
                saleItemIds[ix] = order.getShippedItems()[ix].getSaleItemID();
            }
        }

        @Override
        protected Object doInBackground()
            throws HttpRequestException, IOException, InterruptedException
        {
            return requestMarkUnshipped();
        }

        @Override
        protected void onPreExecute() {
            ((RootTabActivity)requireActivity()).showSpinner(true);
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns null on success, so the cast only carries the Void
            // type through.
            onMarkUnshippedResult((Void)result);
        }

        protected void onMarkUnshippedResult(Void result) {
            ((RootTabActivity)requireActivity()).hideSpinner(true);
            // A recorded throwable means the request failed; the lists are left as they were and
            // only a Snackbar is shown, if the view still exists.
            if (this.mThrowable != null) {
                // TODO: localize?
                @SuppressWarnings("ConstantConditions") View owner = MerchOrdersFragment.this.getView();
                if (owner != null) {
                    Snackbar.make(owner, "mark as unshipped failed", Snackbar.LENGTH_LONG).show();
                }
            } else {
                // Reuses the ship path with the same item ids and a null date to move them back.
                applyShipment(order, saleItemIds, null);
            }
        }

        protected Void requestMarkUnshipped()
            throws HttpRequestException, IOException, InterruptedException
        {
            ArtistAppModules.getMerchOrdersModule().markAsUnshipped(bandId, paymentId, saleItemIds).call();
            return null;
        }
    }

    /**
     * Sync changes and unshipped-count changes are handled alike: refresh the shown list if stale,
     * then redraw the overlays and count.
     */
    private final Observer syncObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            refreshStaleOrders();
            updateOverlays();
        }
    };

    private final Observer unshippedCountObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            refreshStaleOrders();
            updateOverlays();
        }
    };
}
