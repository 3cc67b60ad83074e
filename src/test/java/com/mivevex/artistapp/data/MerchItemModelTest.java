/*
 * Changes a merch item's price on the server and reads it back. A price below the item's minimum
 * must be refused, leaving the old price both locally and on the server. Callbacks write into
 * small arrays that the await loops poll.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.mivevex.shared.data.Money;

import org.junit.Test;

public class MerchItemModelTest extends StubTestBase {

    private static MerchItem.Deets fetch(MerchItem item) {
        final MerchItem.Deets[] result = new MerchItem.Deets[1];
        item.fetchDeets(new MerchItem.FetchDeetsCallback() {
            @Override public void onFetchDeetsSuccess(MerchItem.Deets deets) { result[0] = deets; }
            @Override public void onFetchDeetsError(Throwable error) { throw new AssertionError(error); }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    /**
     * The error passed to the callback is null on success, so slot 1 gets a marker to show the
     * callback ran at all; slot 0, the error, is returned.
     */
    private static Throwable setPrice(MerchItem.Deets deets, long amount) {
        final Throwable[] result = new Throwable[2];
        deets.setPrice(new Money(amount, deets.getCurrency()), error -> { result[0] = error; result[1] = new Throwable("done"); });
        await(() -> result[1] != null);
        return result[0];
    }

    @Test
    public void priceChangeAndItsValidationError() {
        MerchItem item = logIn("artist@example.com", "artistpass", 101).getMerchItems().getItems().get(0);
        MerchItem.Deets deets = fetch(item);
        // A price of 1000 becomes 1150 in the item's own currency.
        long newPrice = deets.getPriceMoney().amount + 150;

        assertNull(setPrice(deets, newPrice));
        assertEquals(newPrice, fetch(item).getPriceMoney().amount);

        // One below getMinPrice must fail without changing the local details or the stored price.
        Throwable error = setPrice(deets, deets.getMinPrice() - 1);
        assertNotNull(error);
        assertEquals(newPrice, deets.getPriceMoney().amount);
        assertEquals(newPrice, fetch(item).getPriceMoney().amount);
    }
}
