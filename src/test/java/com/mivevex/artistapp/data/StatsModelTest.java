/*
 * Checks BandStats against the stub: per-item slices for a time range, and a label's filter for
 * one member artist. Slices load asynchronously, so the tests wait for getItemStats to turn
 * non-null; changing the range or filter first clears what was loaded. Sums of a slice's play
 * counts are compared with the all-time graph total.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class StatsModelTest extends StubTestBase {

    private static long playTotal(List<? extends ItemStats> list) {
        long total = 0;
        for (ItemStats item : list) {
            // The cast assumes every item in a VISITOR_PLAYS slice is an ItemStats.Plays.
            total += ((ItemStats.Plays) item).getPlayTotal();
        }
        return total;
    }

    private static long allTimePlays(Graphs graphs) {
        return graphs.getGraph(BandStats.StatsType.VISITOR_PLAYS, BandStats.SliceTimeRange.ALL_TIME)
            .getTotalValue(BandStats.SliceTimeRange.ALL_TIME);
    }

    @Test
    public void slicesFollowTheSelectedRange() {
        final BandStats stats = logIn("artist@example.com", "artistpass", 101).getStats();
        final BandStats.Slice slice = stats.getSlice(BandStats.StatsType.VISITOR_PLAYS);
        await(() -> slice.getItemStats() != null);
        long month = playTotal(slice.getItemStats());

        stats.setSelectedTimeRange(BandStats.SliceTimeRange.ALL_TIME);
        // Setting the range clears the loaded items at once, before the new range arrives.
        assertNull(slice.getItemStats());
        await(() -> slice.getItemStats() != null);
        long allTime = playTotal(slice.getItemStats());

        assertTrue(allTime > month);
        // The all-time slice's items must add up to the all-time graph total.
        assertEquals(allTimePlays(stats.getGraphs()), allTime);
        assertTrue(stats.hasAnySales());
    }

    @Test
    public void labelArtistFilterShowsTheArtistsStats() {
        Band label = logIn("label@example.com", "labelpass", 201);
        final BandStats stats = label.getStats();
        stats.setSelectedTimeRange(BandStats.SliceTimeRange.ALL_TIME);
        // The label's own graphs are kept to compare against once the filter changes.
        Graphs labelGraphs = stats.getGraphs();
        long artistID = label.getLabelMemberBands().get(0).getID();

        stats.setArtistFilterBandID(artistID);
        final BandStats.Slice slice = stats.getSlice(BandStats.StatsType.VISITOR_PLAYS);
        // Both graphs and slice are reloaded for the filtered artist, so both are awaited.
        await(() -> stats.getGraphs() != null && slice.getItemStats() != null);
        long artistPlays = allTimePlays(stats.getGraphs());
        assertEquals(artistPlays, playTotal(slice.getItemStats()));
        assertNotEquals(allTimePlays(labelGraphs), artistPlays);

        stats.setArtistFilterBandID(null);
        // Clearing the filter brings back graphs without a wait, equal to the label's.
        assertNotNull(stats.getGraphs());
        assertEquals(allTimePlays(labelGraphs), allTimePlays(stats.getGraphs()));
    }
}
