/*
 * Checks that a band's fan list, reached after signing in, is fetched again from the server each
 * time the search query, sort field or sort direction changes. Each change clears the list;
 * reloaded() asserts that before waiting for the new one, so the checks read the refetched
 * results.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.Locale;

public class FansTest extends StubTestBase {

    private static List<BandFans.ListFan> reloaded(BandFans fans) {
        assertNull(fans.getFanList());
        await(() -> fans.getFanList() != null);
        return fans.getFanList();
    }

    @Test
    public void fanListSearchesAndSorts() {
        final BandFans fans = logIn("artist@example.com", "artistpass", 101).getFans();
        await(() -> fans.getFanList() != null);
        int all = fans.getFanList().size();
        assertTrue(fans.getFollowerCount() > 0);

        fans.setSearchQuery("berlin");
        List<BandFans.ListFan> found = reloaded(fans);
        // "berlin" must narrow the list to a non-empty part of it, and each fan's location must
        // contain the word in any case.
        assertTrue(found.size() > 0 && found.size() < all);
        for (BandFans.ListFan fan : found) {
            assertTrue(fan.getLocation().toLowerCase(Locale.ROOT).contains("berlin"));
        }

        fans.setSearchQuery(null);
        fans.setSortBy(BandFans.SortBy.AMOUNT_SPENT);
        List<BandFans.ListFan> bySpent = reloaded(fans);
        assertEquals(all, bySpent.size());
        // With the query cleared, the full list returns sorted by amount spent, highest first;
        // each neighbouring pair is compared.
        for (int i = 1; i < bySpent.size(); i++) {
            assertTrue(bySpent.get(i - 1).getAmountSpent().amount >= bySpent.get(i).getAmountSpent().amount);
        }

        fans.setSortDescending(false);
        List<BandFans.ListFan> ascending = reloaded(fans);
        // The ascending order is checked by its first and last entries only, which needs fans with
        // different amounts.
        assertTrue(ascending.get(0).getAmountSpent().amount < ascending.get(all - 1).getAmountSpent().amount);
    }
}
