/*
 * Drives the home tab from app launch after signing in. It uses the base classes' tap, text and
 * frame helpers and await. The checks cover the overview cards against the stub's figures, where a
 * tap on each card leads, the activity feed's paging, and the sync error banner. shownPager finds
 * the visible BasePagerFragment tab, and shownPage asks that pager's FragmentPagerAdapter for the
 * class at the current item, which is how navigation is asserted.
 */
package com.mivevex.artistapp.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.mivevex.artistapp.BasePagerFragment;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.artistapp.account.MerchListFragment;
import com.mivevex.artistapp.data.BandStats;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.messages.ComposeMessageFragment;
import com.mivevex.artistapp.messages.MessagesFragment;
import com.mivevex.artistapp.stats.PlayStatsFragment;
import com.mivevex.artistapp.stats.SalesStatsFragment;
import com.mivevex.artistapp.stats.StatsGraphView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The home tab: overview and activity page, from the app's start. */
public class HomeJobsTest extends ScreenJobsBase {

    private Activity home() {
        // Signing in first lets launch pass the login screen and reach the main screen.
        logIn("artist@example.com", "artistpass", 101);
        return launch();
    }

    /** The pager of the tab in front. */
    private static ViewPager shownPager(Activity main) {
        for (Fragment tab : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            // Only the front tab is visible; other tabs' fragments stay in the manager.
            if (tab.isVisible() && tab instanceof BasePagerFragment) {
                return tab.getView().findViewById(R.id.pager);
            }
        }
        // Null when no pager tab is visible; shownPage would then throw.
        return null;
    }

    /** The page shown in the front tab's pager. */
    private static Class<?> shownPage(Activity main) {
        ViewPager pager = shownPager(main);
        // Only the class of what getItem returns is compared.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getClass();
    }

    @Test
    public void overviewShowsTheServersTotals() {
        Activity main = home();
        View plays = main.findViewById(R.id.plays), sales = main.findViewById(R.id.sales);
        assertEquals("332", text(plays, R.id.value_30_day));
        assertEquals("1,387", text(plays, R.id.value_all_time));
        // The card shows "332" and the graph's month total is the same 332.
        assertEquals(332, ((StatsGraphView) plays.findViewById(R.id.graph)).getData().getTotalValue(BandStats.SliceTimeRange.MONTH));
        assertEquals("$401.68", text(sales, R.id.value_30_day));
        assertEquals("$1,053.26", text(sales, R.id.value_all_time));
        // Sales are shown as money but the graph holds cents: $401.68 on the card is 40168 in the
        // graph.
        assertEquals(40168, ((StatsGraphView) sales.findViewById(R.id.graph)).getData().getTotalValue(BandStats.SliceTimeRange.MONTH));
        // The fans card fills in later than the stats cards, so it is awaited.
        await(() -> text(main.findViewById(R.id.fans), R.id.value_followers).equals("14"));
        assertEquals("5", text(main.findViewById(R.id.fans), R.id.value_subscribers));
        assertEquals(6, ((ViewGroup) main.findViewById(R.id.thumbs)).getChildCount());
        assertEquals(main.getString(R.string.merch_missing_art_alert_singular), text(main.findViewById(R.id.merch_art_alert), R.id.button));
    }

    @Test
    public void overviewTapsOpenStatsComposeAndMerch() {
        Activity main = home();
        tap(main.findViewById(R.id.plays));
        assertEquals(PlayStatsFragment.class, shownPage(main));
        // Going back to the home tab between taps puts the overview in front again.
        tap(main.findViewById(R.id.home));
        tap(main.findViewById(R.id.sales));
        assertEquals(SalesStatsFragment.class, shownPage(main));
        tap(main.findViewById(R.id.home));
        tap(main.findViewById(R.id.merch_art_alert));
        assertEquals(MerchListFragment.class, shownPage(main));
        tap(main.findViewById(R.id.home));
        tap(main.findViewById(R.id.fans));
        // Compose opens as a separate activity wrapping the fragment, so the check reads the
        // fragment class name from the started intent's extra.
        assertEquals(ComposeMessageFragment.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class"));
    }

    @Test
    public void fansTapWithoutMessagesOpensTheMessagesTab() {
        logIn("admin@example.com", "adminpass", 301);
        Activity main = launch();
        tap(main.findViewById(R.id.fans));
        // For this admin account the fans tap switches to the Messages tab instead of starting
        // compose.
        assertEquals(MessagesFragment.class, shownPage(main));
    }

    @Test
    public void activityPageShowsTheFeedAndLoadsOlderStories() {
        Activity main = home();
        // Page 1 is the activity feed; frame lays it out so the list can be read.
        shownPager(main).setCurrentItem(1);
        frame();
        RecyclerView list = shownPager(main).findViewById(R.id.list);
        // The first page holds 20 stories, newest first.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("Kemi Adeyemi: The second track gets me every time.", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.text));
        list.scrollToPosition(19);
        // Scrolling to the last story loads older ones.
        await(() -> list.getAdapter().getItemCount() > 20);
    }

    @Test
    public void syncErrorShowsOnOverviewUntilASyncSucceeds() {
        Activity main = home();
        assertEquals(View.GONE, main.findViewById(R.id.error).getVisibility());
        // Dropping band 101 from the user's record in the stub makes the next sync fail with a
        // 403.
        JsonArray bands = stub.record("users", 1).getAsJsonArray("bands");
        bands.remove(0);
        SyncController.getInstance().syncNow();
        await(() -> main.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("Network error 403 This account has no access to that band.", text(main.getWindow().getDecorView(), R.id.error));
        // The totals synced before stay on screen while the error is shown.
        assertEquals("332", text(main.findViewById(R.id.plays), R.id.value_30_day));

        // Restoring access lets the next sync succeed and hide the error.
        bands.add(101);
        SyncController.getInstance().syncNow();
        await(() -> main.findViewById(R.id.error).getVisibility() == View.GONE);
    }
}
