/*
 * Drives the band switcher screen. A manager picks a band after signing in, and an admin opens the
 * switcher from the profile tab, cancels it, then impersonates bands by site through a dialog.
 * Picking or impersonating a band starts RootTabActivity with that band selected, while a failed
 * lookup shows a snackbar and leaves the switcher open.
 */
package com.mivevex.artistapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.RootTabActivity;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.artistapp.data.User;

import org.junit.Test;

/** The band switcher: search, pick, cancel and an admin's impersonation. */
public class BandSwitcherJobsTest extends ScreenJobsBase {

    @Test
    public void searchWithCapitalsThenPick() {
        Activity switcher = signIn(launch(), "manager@example.com", "managerpass");
        RecyclerView list = switcher.findViewById(R.id.list);
        // The manager's eleven bands are loaded. Both the search view and a hidden cancel button
        // are checked on this switcher, reached straight after sign-in.
        await(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(View.VISIBLE, switcher.findViewById(R.id.search_view).getVisibility());
        assertEquals(View.GONE, switcher.findViewById(R.id.cancel_button).getVisibility());

        ((EditText) switcher.findViewById(R.id.search_field)).setText("COPPER");
        // The uppercase "COPPER" narrows the list to "Copper Lanes", so the search ignores case.
        await(() -> list.getAdapter().getItemCount() == 1);
        // Lays the list out so the first row's view holder exists.
        frame();
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Copper Lanes", text(row, R.id.name));
        tap(row);
        assertTrue(startNext() instanceof RootTabActivity);
        // The picked row selects band 102.
        assertEquals(102, User.getLoggedInSelectedBand().getID());
    }

    @Test
    public void cancelKeepsBandAndAdminImpersonatesBySite() {
        // Signs in as the admin with band 301 and opens the profile tab.
        Activity main = openTab("admin@example.com", "adminpass", 301, R.id.profile);
        tap(main.findViewById(R.id.settings_switch));
        Activity switcher = startNext();
        tap(switcher.findViewById(R.id.cancel_button));
        // Cancel finishes the switcher and keeps band 301 selected.
        assertTrue(switcher.isFinishing());
        assertEquals(301, User.getLoggedInSelectedBand().getID());

        tap(main.findViewById(R.id.settings_switch));
        Activity again = startNext();
        impersonate(again, "nosuchband");
        await(() -> again.findViewById(R.id.snackbar_text) != null);
        assertEquals("Failed to load band data", text(again.getWindow().getDecorView(), R.id.snackbar_text));
        // An unknown site only shows the snackbar; the switcher stays open.
        assertFalse(again.isFinishing());

        // The label's site selects band 201.
        impersonate(again, "northpier.example.com");
        assertTrue(startNext() instanceof RootTabActivity);
        assertEquals(201, User.getLoggedInSelectedBand().getID());
    }

    /**
     * Opens the impersonation dialog, types the site into the first child of its custom view, and
     * confirms with the positive button.
     */
    private static void impersonate(Activity switcher, String site) {
        tap(switcher.findViewById(R.id.impersonate_band));
        AlertDialog dialog = (AlertDialog) dialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(site);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }
}
