/*
 * Exercises the merch-order model against the stub server after a real sign-in as the artist with
 * band 101: paging of shipped orders, a refresh overtaken by a new search, marking an order
 * shipped, and overriding then reverting a shipping address. Each test reloads the list it reads
 * through the refresh helper first. A server change is sent as the merch orders module's
 * GsonRequest on a background thread through call. The local model is then told of the same change
 * directly, so a test checks both the immediate local update and what a later reload brings back.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.mivevex.shared.data.Country;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.GsonRequest;

import org.junit.Test;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;

public class OrdersModelTest extends StubTestBase {

    /**
     * Pumps the main looper until the refresh ends. A failed refresh leaves its exception in the
     * last update info, and that fails the test here instead of in a later, less telling assertion
     * about the list.
     */
    private static void refresh(final BandMerchOrders.Orders orders) {
        orders.refresh();
        await(() -> !orders.isRefreshing());
        assertNull(orders.getLastUpdateInfo().getException());
    }

    /** Sends a request off the main thread, as the order screens' tasks do. */
    private static void call(final GsonRequest<?> request) throws Exception {
        // The request runs on its own thread rather than the test thread, which also runs the main
        // looper. task.get blocks until the request ends and rethrows any failure wrapped in an
        // ExecutionException.
        FutureTask<Object> task = new FutureTask<>(request::call);
        new Thread(task).start();
        task.get();
    }

    @Test
    public void shippedOrdersArePaged() {
        final BandMerchOrders.Orders shipped = logIn("artist@example.com", "artistpass", 101).getMerchOrders().getShippedOrders();
        refresh(shipped);
        int firstPage = shipped.getOrders().size();
        // hasMore must be true after the first page, so fetchMore has something to load.
        assertTrue(shipped.hasMore());

        shipped.fetchMore();
        await(() -> !shipped.isFetchingMore());
        List<MerchOrder> orders = shipped.getOrders();
        assertTrue(orders.size() > firstPage);
        // A set smaller than the list means some order came back on both pages, as far as
        // MerchOrder's equals and hashCode tell orders apart.
        assertEquals(orders.size(), new HashSet<>(orders).size());
        // Each order must be sold no later than the one before it, so the second page carries on
        // the first in newest-first order; equal dates pass.
        for (int i = 1; i < orders.size(); i++) {
            assertFalse(orders.get(i).getSoldDate().after(orders.get(i - 1).getSoldDate()));
        }
    }

    /** A fetch for the terms searched before lands after a new search: the list stays stale. */
    @Test
    public void fetchForOldSearchTermsLeavesTheListStale() {
        BandMerchOrders model = logIn("artist@example.com", "artistpass", 101).getMerchOrders();
        BandMerchOrders.Orders shipped = model.getShippedOrders();
        // The refresh is started but not awaited, so its fetch is still pending when the search
        // terms change.
        shipped.refresh();
        assertTrue(model.setSearchTerms("vinyl"));
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits until the AsyncTask pool has run everything, including the fetch for the old
        // terms, and then idle delivers its result on the main looper; without both steps the
        // checks would run before that result arrives.
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The result for the old terms is dropped: the list stays stale and no refresh is left
        // running.
        assertTrue(shipped.isStale());
        assertFalse(shipped.isRefreshing());
    }

    @Test
    public void shipmentMovesTheOrder() throws Exception {
        Band band = logIn("artist@example.com", "artistpass", 101);
        BandMerchOrders model = band.getMerchOrders();
        refresh(model.getUnshippedOrders());
        int unshipped = model.getTotalUnshippedOrders();
        MerchOrder order = model.getUnshippedOrders().getOrders().get(0);
        // Takes every unshipped item of the first order, so marking them all shipped should take
        // the whole order off the unshipped list.
        MerchOrder.Item[] items = order.getUnshippedItems();
        long[] ids = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            ids[i] = items[i].getSaleItemID();
        }
        Date now = new Date();

        call(ArtistAppModules.getMerchOrdersModule().markAsShipped(band.getID(), order.getPaymentID(), ids, now, "On its way"));
        // Same payment ID, items and date as the request, so the local model mirrors what the
        // server now holds.
        model.updateShippedStatus(order.getPaymentID(), ids, now);
        // Before any reload, the total drops by exactly one and the order is gone, while the
        // shipped list is only flagged stale rather than updated.
        assertEquals(unshipped - 1, model.getTotalUnshippedOrders());
        assertNull(model.getUnshippedOrders().findOrderByPaymentID(order.getPaymentID()));
        assertTrue(model.getShippedOrders().isStale());

        // A reload from the server must agree with the local update.
        refresh(model.getUnshippedOrders());
        assertNull(model.getUnshippedOrders().findOrderByPaymentID(order.getPaymentID()));
        assertEquals(unshipped - 1, model.getTotalUnshippedOrders());
    }

    @Test
    public void addressOverrideAndRevert() throws Exception {
        Band band = logIn("artist@example.com", "artistpass", 101);
        BandMerchOrders.Orders orders = band.getMerchOrders().getUnshippedOrders();
        refresh(orders);
        MerchOrder order = orders.getOrders().get(0);
        // City of the address as first given, read before any edit.
        String originalCity = order.getOriginalAddress().getTokenValue(Country.AddressFormat.Token.CITY);

        // The edit starts from the merged address and changes only the city token.
        MerchOrder.MutableAddress edited = new MerchOrder.MutableAddress(order.getMergedAddress());
        edited.setTokenValue(Country.AddressFormat.Token.CITY, "Tacoma");
        call(ArtistAppModules.getMerchOrdersModule().updateOrderAddress(band.getID(), order.getPaymentID(), edited));
        order.setOverrideAddress(edited);

        // After the reload the merged address shows the new city while the original keeps the old
        // one, so the override is kept apart from the original address.
        refresh(orders);
        MerchOrder reloaded = orders.findOrderByPaymentID(order.getPaymentID());
        assertTrue(reloaded.getMergedAddress().getFormattedAddress().contains("Tacoma"));
        assertEquals(originalCity, reloaded.getOriginalAddress().getTokenValue(Country.AddressFormat.Token.CITY));

        call(ArtistAppModules.getMerchOrdersModule().revertOrderAddress(band.getID(), order.getPaymentID()));
        refresh(orders);
        reloaded = orders.findOrderByPaymentID(order.getPaymentID());
        // After a revert and a reload there is no override, and the merged city is back to the
        // original.
        assertNull(reloaded.getOverrideAddress());
        assertEquals(originalCity, reloaded.getMergedAddress().getTokenValue(Country.AddressFormat.Token.CITY));
    }
}
