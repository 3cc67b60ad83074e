/*
 * Robolectric tests for the stats tab. They cover play totals per time range, owners and visitors,
 * an expanded album, the graph tooltip, sales details with referers, the label artist filter, and
 * a failed fetch. page finds a stats page's view by searching the child fragments of each
 * top-level fragment. rows scrolls to every adapter position and collects the visible texts that
 * have an id, each followed by "|". tablePlays sums the play column of release rows, so that it
 * can be compared with the graph's total.
 */
package com.mivevex.artistapp.stats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.artistapp.data.Graphs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The stats tab: plays and sales, from the app's main tabs. */
public class StatsJobsTest extends ScreenJobsBase {

    /** The view of the stats page of the given class. */
    private static View page(Activity main, Class<? extends Fragment> type) {
        // Returns null when no page of that class is attached, and the callers then fail on the
        // null view.
        for (Fragment tab : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page)) {
                    return page.getView();
                }
            }
        }
        return null;
    }

    /** The texts of the table's rows, read as the user scrolls through it; "|" joins a row's texts. */
    private static List<String> rows(View page) {
        RecyclerView list = page.findViewById(R.id.tralbums_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling and laying out each position binds its holder. A row off screen has no
            // holder to read.
            list.scrollToPosition(i);
            frame();
            StringBuilder row = new StringBuilder();
            texts(list.findViewHolderForAdapterPosition(i).itemView, row);
            rows.add(row.toString());
        }
        return rows;
    }

    private static void texts(View view, StringBuilder row) {
        // Only visible TextViews with an id count, and each text ends with "|", so a row with two
        // texts reads "a|b|".
        if (view instanceof android.widget.TextView && view.getVisibility() == View.VISIBLE && view.getId() != View.NO_ID) {
            row.append(((android.widget.TextView) view).getText()).append('|');
        }
        // Children are visited depth-first in layout order, which sets the order of texts in a
        // row.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), row);
        }
    }

    /** The plays of the releases the play table lists. */
    private static int tablePlays(View page) {
        int sum = 0;
        for (String row : rows(page)) {
            String[] texts = row.split("\\|");
            // Only rows with exactly 7 texts are release rows. Their third text is the play count
            // with commas removed, so "1,387" becomes 1387. Expanded track rows such as
            // "1.|Lantern I|40 plays|" have 3 texts and add 0.
            sum += texts.length == 7 ? Integer.parseInt(texts[2].replace(",", "")) : 0;
        }
        return sum;
    }

    private static int total(View page) {
        return Integer.parseInt(text(page, R.id.total).replace(",", ""));
    }

    @Test
    public void playsOfEachTimeRangeAgreeInGraphAndTable() {
        View plays = page(openTab("artist@example.com", "artistpass", 101, R.id.stats), PlayStatsFragment.class);
        List<Integer> totals = new ArrayList<>();
        for (int range : new int[] {R.id.today_radio, R.id.one_week_radio, R.id.one_month_radio, R.id.two_months_radio, R.id.all_time_radio}) {
            tap(plays.findViewById(range));
            // For each range, the wait holds until the table's sum equals the graph's total.
            await(() -> tablePlays(plays) == total(plays));
            totals.add(total(plays));
        }
        // The total for today is collected but not checked; only week, month, two months and all
        // time are compared.
        assertEquals(List.of(67, 332, 561, 1387), totals.subList(1, 5));
    }

    @Test
    public void ownersExpandedAlbumAndGraphTooltip() {
        View plays = page(openTab("artist@example.com", "artistpass", 101, R.id.stats), PlayStatsFragment.class);
        tap(plays.findViewById(R.id.owners_radio));
        assertEquals(View.VISIBLE, plays.findViewById(R.id.supporters_hint_text).getVisibility());
        // The owners view shows a hint, and both its graph total and its table sum are 34.
        await(() -> total(plays) == 34 && tablePlays(plays) == 34);

        tap(plays.findViewById(R.id.visitors_radio));
        await(() -> tablePlays(plays) == 332);
        tap(((RecyclerView) plays.findViewById(R.id.tralbums_list)).findViewHolderForAdapterPosition(0).itemView);
        // Tapping the first release expands it, and its four track rows follow at positions 2 to
        // 5.
        assertEquals(List.of("1.|Lantern I|40 plays|", "2.|Slow Tide|44 plays|", "3.|Porchlight|30 plays|", "4.|Lantern II|48 plays|"), rows(plays).subList(2, 6));

        View graph = plays.findViewById(R.id.graph_view_group);
        // A press at the graph's right edge shows the popup for the last point, dated today, and
        // its value must equal that point. Lifting 600 ms later hides the popup again.
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, graph.getWidth() - 1, 10, 0));
        frame();
        assertEquals(1f, plays.findViewById(R.id.popup).getAlpha(), 0);
        Graphs.GraphPoint[] points = ((StatsGraphView) plays.findViewById(R.id.graph)).getData().getPoints();
        assertEquals(String.valueOf(points[points.length - 1].getValue()), text(plays, R.id.popup_text));
        assertEquals("today", text(plays, R.id.popup_date));
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, graph.getWidth() - 1, 10, 0));
        assertEquals(0f, plays.findViewById(R.id.popup).getAlpha(), 0);
    }

    @Test
    public void salesRowShowsTaxShippingReferersAndOpensAReferer() throws Exception {
        // A browser activity is registered for https VIEW intents so that tapping a referer
        // resolves to an activity.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browse");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        Activity main = openTab("artist@example.com", "artistpass", 101, R.id.stats);
        ((ViewPager) page(main, PlayStatsFragment.class).getParent()).setCurrentItem(1);
        frame();
        View sales = page(main, SalesStatsFragment.class);
        assertEquals("$401.68", text(sales, R.id.total));
        RecyclerView list = sales.findViewById(R.id.tralbums_list);
        // At least 5 rows must be bound before the first one is expanded.
        await(() -> list.getAdapter().getItemCount() > 4);
        tap(list.findViewHolderForAdapterPosition(0).itemView);
        List<String> rows = rows(sales);
        // After expanding, row 0 sums up the release, row 1 shows tax and shipping, and rows 3 to
        // 5 list the referers. Row 2 is not checked.
        assertEquals("Lanterns Vinyl LP|by The Quiet Hours|$175.00|7|purchases|Details|", rows.get(0));
        assertEquals("$4.50|$18.00|", rows.get(1));
        assertEquals(List.of("1. Direct|Visits with no referring site|$125.00|5 purchases|", "2. search.example|lanterns vinyl|$25.00|1 purchase|",
                "3. social.example||$25.00|1 purchase|"), rows.subList(3, 6));

        list.scrollToPosition(4);
        frame();
        // Position 4 is the second referer. Tapping it opens its search as a web link, with the
        // space in the query encoded as "+".
        tap(list.findViewHolderForAdapterPosition(4).itemView);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://search.example/search?q=lanterns+vinyl", opened.getDataString());
    }

    @Test
    public void labelArtistFilterNarrowsGraphAndTable() {
        View plays = page(openTab("label@example.com", "labelpass", 201, R.id.stats), PlayStatsFragment.class);
        await(() -> total(plays) == 89 && tablePlays(plays) == 89);
        tap(plays.findViewById(R.id.artist_filter_button));
        // The artist picked in the dialog must be Harbour Lights, and both the graph and the table
        // then drop from 89 to 59.
        assertEquals("Harbour Lights", pickOther(dialog()));
        await(() -> total(plays) == 59 && tablePlays(plays) == 59);
        assertEquals("Artist: Harbour Lights", text(plays, R.id.artist_filter_button));
    }

    @Test
    public void tableThatCannotBeFetchedShowsAnError() {
        View plays = page(openTab("artist@example.com", "artistpass", 101, R.id.stats), PlayStatsFragment.class);
        // The first band is removed from the stub's record for user 1 before the all-time range is
        // fetched, and the test expects that fetch to end in an error snackbar.
        stub.record("users", 1).getAsJsonArray("bands").remove(0);
        tap(plays.findViewById(R.id.all_time_radio));
        await(() -> plays.getRootView().findViewById(R.id.snackbar_text) != null);
        assertEquals("Error updating graphs", text(plays.getRootView(), R.id.snackbar_text));
    }
}
