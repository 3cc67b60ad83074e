/*
 * Robolectric tests for the orders tab. They cover paging unshipped and shipped orders, search,
 * the label artist filter, editing and reverting a shipping address, shipping items, marking an
 * order unshipped, and a shipment the server refuses. Helpers read the adapter's Orders object
 * rather than the views, and they wait until refreshing and fetching more have stopped before
 * anything is asserted. Rows are addressed by adapter position. Each order takes a date row, one
 * row per item, an address row, a shipped row and a fan row, so positions depend on how many items
 * an order has. Each test signs in through openTab and receives activity results with answer.
 */
package com.mivevex.artistapp.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.Switcher;
import com.mivevex.android.shared.SwitcherButton;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.artistapp.data.BandMerchOrders;
import com.mivevex.artistapp.data.MerchOrder;
import com.mivevex.shared.network.ArtistAppModules;

import org.junit.Test;

import java.util.Date;
import java.util.List;

/** Orders: the orders tab, the address editor and shipping, against the stub. */
public class OrdersJobsTest extends ScreenJobsBase {

    /**
     * Logs in and opens the orders tab, then waits until the first page is present and no refresh
     * is running. frame then lays out the rows so that row lookups find bound view holders.
     */
    private Activity ordersTab(String user, String password, long bandID) {
        Activity main = openTab(user, password, bandID, R.id.orders);
        RecyclerView list = main.findViewById(R.id.orders_list);
        await(() -> orders(list).getOrders() != null && !orders(list).isRefreshing());
        frame();
        return main;
    }

    private static BandMerchOrders.Orders orders(RecyclerView list) {
        // The cast requires the list's adapter to be a MerchOrdersRecyclerAdapter.
        return ((MerchOrdersRecyclerAdapter) list.getAdapter()).getOrders();
    }

    /** Scrolls to the end of the list, which loads the next pages, until no more are shown. */
    private static List<MerchOrder> scrollToEnd(RecyclerView list) {
        // Each attempt scrolls to the last item, which asks for the next page. The condition holds
        // only when no page is left and no fetch or refresh is running. With 13 unshipped orders
        // and a first page of 10, the first scroll loads the last 3 and a later check finds
        // hasMore false.
        await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            frame();
            return !orders(list).hasMore() && !orders(list).isFetchingMore() && !orders(list).isRefreshing();
        });
        return orders(list).getOrders();
    }

    /** Types the search terms and waits for the list to show the given number of orders. */
    private static void search(Activity main, String terms, int count) {
        RecyclerView list = main.findViewById(R.id.orders_list);
        ((EditText) main.findViewById(R.id.search_field)).setText(terms);
        // A search refreshes the list asynchronously, so the size alone could match the stale
        // list. The refresh must also have stopped.
        await(() -> !orders(list).isRefreshing() && orders(list).getOrders().size() == count);
        frame();
    }

    /** The row at the position; an order shows date, items, address, shipped and fan rows. */
    private static View row(RecyclerView list, int position) {
        // The position is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // returns null for positions with no bound holder.
        list.scrollToPosition(position);
        frame();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String badge(Activity main) {
        // This is the badge text on the orders button of the tab switcher.
        return ((SwitcherButton) ((Switcher) main.findViewById(R.id.tab_switcher)).getTab(R.id.orders)).getBadgeText();
    }

    @Test
    public void listsSearchAndPages() {
        Activity main = ordersTab("artist@example.com", "artistpass", 101);
        RecyclerView list = main.findViewById(R.id.orders_list);
        // The label counts all 13 unshipped orders, while the first page holds only 10 of them.
        assertEquals("Unshipped (13)", text(main.getWindow().getDecorView(), R.id.unshipped));
        assertEquals(10, orders(list).getOrders().size());
        assertEquals(13, scrollToEnd(list).size());
        // An artist account has no artist filter; the label test below uses it.
        assertEquals(View.GONE, main.findViewById(R.id.artist_filter_button).getVisibility());

        tap(main.findViewById(R.id.shipped));
        await(() -> orders(list).isShipped() && orders(list).getOrders() != null && !orders(list).isRefreshing());
        assertEquals(12, scrollToEnd(list).size());

        // The search is typed on the shipped view and kept when switching back to unshipped.
        // There, 3 orders match, and the first unshipped item of each is the searched title.
        search(main, "Tour Poster", 3);
        tap(main.findViewById(R.id.unshipped));
        await(() -> !orders(list).isShipped() && !orders(list).isRefreshing());
        assertEquals(3, scrollToEnd(list).size());
        for (MerchOrder order : orders(list).getOrders()) {
            assertEquals("Tour Poster", order.getUnshippedItems()[0].getFullTitle());
        }
        tap(main.findViewById(R.id.search_clear));
        // Clearing the search returns the list to its first page of 10.
        await(() -> !orders(list).isRefreshing() && orders(list).getOrders().size() == 10);
    }

    @Test
    public void labelFiltersOrdersByArtist() {
        Activity main = ordersTab("label@example.com", "labelpass", 201);
        RecyclerView list = main.findViewById(R.id.orders_list);
        assertEquals(3, orders(list).getOrders().size());
        tap(main.findViewById(R.id.artist_filter_button));
        RecyclerView artists = dialog().findViewById(R.id.list);
        // Scans the laid-out rows of the picker for the title; the last match wins. If there is no
        // match, saltAndStatic stays null.
        View saltAndStatic = null;
        for (int i = 0; i < artists.getChildCount(); i++) {
            saltAndStatic = text(artists.getChildAt(i), R.id.title).equals("Salt & Static") ? artists.getChildAt(i) : saltAndStatic;
        }
        tap(saltAndStatic);
        await(() -> !orders(list).isRefreshing() && orders(list).getOrders().size() == 1);
        assertEquals("Salt & Static", orders(list).getOrders().get(0).getUnshippedItems()[0].getArtist());
    }

    @Test
    public void addressEditWithCountryPickerThenRevert() {
        Activity main = ordersTab("artist@example.com", "artistpass", 101);
        RecyclerView list = main.findViewById(R.id.orders_list);
        // Row 2 is the first order's address row: its date is row 0, its single item row 1, and
        // its address row 2.
        MerchOrder first = orders(list).getOrders().get(0);
        tap(row(list, 2).findViewById(R.id.edit_address));
        // The editor is started for a result, so its intent is peeked from the orders tab and
        // launched by hand.
        Activity editor = start(shadowOf(main).peekNextStartedActivityForResult().intent);
        // The order has no override address yet, so there is no original to show.
        assertEquals(View.GONE, editor.findViewById(R.id.show_original).getVisibility());
        ViewGroup city = editor.findViewById(R.id.city_row);
        ((EditText) city.getChildAt(1)).setText("Graz");
        tap(editor.findViewById(R.id.country_row));
        String[] picked = new String[1];
        // Picks the first laid-out country without a checkmark, that is, a country other than the
        // current one, and the null check stops the loop after one pick.
        answerFrom(editor, picker -> {
            RecyclerView countries = picker.findViewById(R.id.recycler);
            for (int i = 0; i < countries.getChildCount() && picked[0] == null; i++) {
                View row = countries.getChildAt(i);
                if (row.findViewById(R.id.checkmark).getVisibility() != View.VISIBLE) {
                    picked[0] = text(row, R.id.country_name);
                    tap(row);
                }
            }
        });
        assertEquals(picked[0], ((TextView) ((ViewGroup) editor.findViewById(R.id.country_row)).getChildAt(1)).getText().toString());
        tap(editor.findViewById(R.id.save));
        await(editor::isFinishing);
        // The editor's result code and intent are handed back to the orders tab so that it can
        // update the row.
        answer(main, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(((TextView) row(list, 2).findViewById(R.id.address)).getText().toString().contains("Graz"));
        search(main, "Graz", 1);
        // Searching by the new city finds exactly this order, matched by its payment ID.
        assertEquals(first.getPaymentID(), orders(list).getOrders().get(0).getPaymentID());

        tap(row(list, 2).findViewById(R.id.edit_address));
        editor = start(shadowOf(main).peekNextStartedActivityForResult().intent);
        // Now that an override exists, show_original is offered. Confirming it reverts to the
        // original address and closes the editor.
        tap(editor.findViewById(R.id.show_original));
        confirm();
        Activity reverted = editor;
        await(reverted::isFinishing);
        answer(main, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertNull(orders(list).getOrders().get(0).getOverrideAddress());
        search(main, "", 10);
        // After the revert, an empty search shows the first 10 orders and the city matches none of
        // them.
        search(main, "Graz", 0);
    }

    /** Opens the ship screen from the shipped row at the position (first order: 3). */
    private static Activity shipScreen(Activity main, int shippedRow) {
        // The screen is started for a result, like the address editor.
        tap(row(main.findViewById(R.id.orders_list), shippedRow).findViewById(R.id.mark_as_shipped));
        return start(shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    /**
     * Taps ship, waits for the screen to finish, and passes its result back to the orders tab.
     */
    private static void ship(Activity main, Activity shipping) {
        tap(shipping.findViewById(R.id.ship_button));
        await(shipping::isFinishing);
        answer(main, shadowOf(shipping).getResultCode(), shadowOf(shipping).getResultIntent());
    }

    @Test
    public void shipSomeItemsWithMessageThenMarkUnshipped() {
        Activity main = ordersTab("artist@example.com", "artistpass", 101);
        RecyclerView list = main.findViewById(R.id.orders_list);
        // Before any shipping, the badge equals the unshipped count.
        assertEquals("13", badge(main));
        MerchOrder single = orders(list).getOrders().get(0);
        MerchOrder twoItems = orders(list).getOrders().get(1);

        // the first order shows 5 rows; the second order's shipped row follows its date, 2 items and address
        Activity shipping = shipScreen(main, 5 + 4);
        ViewGroup items = shipping.findViewById(R.id.items_list);
        tap(items.getChildAt(1));
        // After tapping the second item row, the button's label names exactly one selected item.
        assertEquals(shipping.getString(R.string.mark_1_selected_item_as_shipped), text(items.getRootView(), R.id.ship_button));
        ((EditText) shipping.findViewById(R.id.notification_message)).setText("On its way!");
        ship(main, shipping);
        // One item of the two-item order is still unshipped, so the order stays unshipped and the
        // badge stays at 13.
        assertEquals(1, twoItems.getUnshippedItems().length);
        assertEquals("13", badge(main));

        // The first order has a single item at row 1, so its shipped row is 3. Shipping that item
        // moves the whole order out of unshipped, and the badge drops to 12.
        ship(main, shipScreen(main, 3));
        assertEquals("12", badge(main));
        assertEquals("Unshipped (12)", text(main.getWindow().getDecorView(), R.id.unshipped));
        assertFalse(orders(list).getOrders().contains(single));

        tap(main.findViewById(R.id.shipped));
        await(() -> orders(list).isShipped() && orders(list).getOrders() != null && !orders(list).isRefreshing());
        // In the shipped list, the single-item order is first and the two-item order is at index
        // 2.
        assertEquals(single.getPaymentID(), orders(list).getOrders().get(0).getPaymentID());
        assertEquals(twoItems.getPaymentID(), orders(list).getOrders().get(2).getPaymentID());
        // Row 3 is the first shipped order's shipped row. Marking it not shipped raises the badge
        // back to 13 and removes the order from this list.
        tap(row(list, 3).findViewById(R.id.mark_as_not_shipped));
        await(() -> "13".equals(badge(main)));
        assertFalse(orders(list).getOrders().contains(single));
    }

    /** A shipment the server refuses (shipped meanwhile elsewhere) keeps the screen open and says so. */
    @Test
    public void failedShipmentShowsItsError() throws Exception {
        Activity main = ordersTab("artist@example.com", "artistpass", 101);
        MerchOrder order = orders(main.findViewById(R.id.orders_list)).getOrders().get(0);
        Activity shipping = shipScreen(main, 3);
        // The data module is called directly, as from another device, to mark the first item
        // shipped. join makes that call finish before the screen tries the same shipment.
        Thread otherDevice = new Thread(() -> {
            try {
                ArtistAppModules.getMerchOrdersModule().markAsShipped(101, order.getPaymentID(),
                        new long[] {order.getUnshippedItems()[0].getSaleItemID()}, new Date(), null).call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        otherDevice.start();
        otherDevice.join();
        tap(shipping.findViewById(R.id.ship_button));
        // The refusal shows as a snackbar, the screen stays open, and the badge keeps its count of
        // 13.
        await(() -> shipping.findViewById(R.id.snackbar_text) != null);
        assertEquals("mark as shipped failed", text(shipping.getWindow().getDecorView(), R.id.snackbar_text));
        assertFalse(shipping.isFinishing());
        assertEquals("13", badge(main));
    }
}
