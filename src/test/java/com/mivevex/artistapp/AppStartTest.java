package com.mivevex.artistapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.Switcher;
import com.mivevex.android.shared.SwitcherButton;
import com.mivevex.artistapp.data.StubTestBase;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.login.BandSwitcherActivity;
import com.mivevex.artistapp.login.LoginActivity;

import org.junit.Test;

/** The start (JOBS 1, 8, 9, 10): ArtistApp as Robolectric starts it from the manifest. */
public class AppStartTest extends StubTestBase {

    @Test
    public void startLoggedOutShowsLogin() {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertEquals(View.VISIBLE, first.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void signInReachesMainTabsWithOrdersBadge() {
        Activity switcher = signIn(launch(), "artist@example.com", "artistpass");
        assertTrue(switcher instanceof BandSwitcherActivity);
        RecyclerView list = switcher.findViewById(R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity main = startNext();
        assertTrue(main instanceof RootTabActivity);
        assertEquals(101, User.getLoggedInSelectedBand().getID());
        Switcher tabs = main.findViewById(R.id.tab_switcher);
        assertEquals(5, tabs.getChildCount());
        int unshipped = User.getLoggedInSelectedBand().getMerchOrders().getTotalUnshippedOrders();
        assertEquals(13, unshipped);
        assertEquals("13", ((SwitcherButton) tabs.getTab(R.id.orders)).getBadgeText());
    }
}
