/*
 * Opens the fans page, the second page of the pager that holds the messages list, and checks
 * search, type filter, sort and sort direction by the first fan's name and the footer count. From
 * there it opens supporters: one with purchases who gets a DM, a buyer with no account who gets a
 * mail intent, and one whose first DM starts a thread that ends when deleted. fans() keeps the
 * messages list in messagesList so a test can check it after leaving the DM screen. supporter()
 * waits for the details before returning their list.
 */
package com.mivevex.artistapp.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.artistapp.data.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;


/** Fans list and a supporter, from the messages tab's fans page. */
public class FansJobsTest extends MessagesJobsBase {

    /** The fans page of the messages tab, once its list has loaded. */
    private RecyclerView messagesList;

    /**
     * The fans list is found by id, then its parents are walked up to the first ViewPager, whose
     * page 1 is selected; waiting for 18 fans in the footer means the unfiltered list has loaded.
     */
    private RecyclerView fans() {
        Activity main = messagesTab();
        messagesList = main.findViewById(R.id.recycler_view);
        RecyclerView list = main.findViewById(R.id.recycler);
        View pager = list;
        while (!(pager instanceof ViewPager)) {
            pager = (View) pager.getParent();
        }
        ((ViewPager) pager).setCurrentItem(1);
        frame();
        await(() -> rows(list, list.getAdapter().getItemCount() - 1).contains("18 fans"));
        return list;
    }

    /** Waits until the list, from its top, shows the first fan's name and the footer. */
    private static void shows(RecyclerView list, String firstName, String footer) {
        // The first name must come right after the Amount text in the top rows, so it is the first
        // fan under the header and not a later name; the footer is read at the last position.
        await(() -> rows(list, list.getAdapter().getItemCount() - 1).contains(footer)
                && rows(list, 0).contains(firstName) && rows(list, 0).indexOf(firstName) == rows(list, 0).indexOf("Amount") + 1);
    }

    @Test
    public void searchTypeSortAndDirection() {
        RecyclerView list = fans();
        rows(list, 0);
        View header = list.getChildAt(0);
        ((EditText) header.findViewById(R.id.search_field)).setText("berlin");
        shows(list, "Priya Shah", "2 fans");
        // Every row text with the separator must end with Berlin, so the search kept only Berlin
        // fans.
        for (String text : rows(list, 2)) {
            assertTrue(!text.contains(" · ") || text.endsWith(" · Berlin, Germany"));
        }

        // Clearing search before the type filter leaves the 5 subscribers as the whole set;
        // sorting by amount then puts Ada Lind first, and reversing the direction puts Jonas Weber
        // first.
        tap(header.findViewById(R.id.search_clear));
        tap(header.findViewById(R.id.type_subscribers_only));
        shows(list, "Marco Bianchi", "5 fans");
        tap(header.findViewById(R.id.sort_by_amount));
        shows(list, "Ada Lind", "5 fans");
        tap(header.findViewById(R.id.sort_direction));
        shows(list, "Jonas Weber", "5 fans");
    }

    /** Opens the supporter whose fans-list row shows the name, once the details have loaded. */
    private RecyclerView supporter(String name) {
        tap(row(fans(), name));
        RecyclerView list = openNext().findViewById(R.id.recycler);
        // An empty adapter means the details are still loading, so callers read rows only once
        // there is at least one item.
        await(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void supporterShowsPurchasesPhotoAndSendsAMessage() {
        RecyclerView list = supporter("Ada Lind");
        // The header shows place, subscriber status, total and purchase count; the last row shows
        // a purchase with its quantity, option and the profile link.
        assertTrue(rows(list, 0).containsAll(Arrays.asList("Ada Lind", "Berlin, Germany", "Subscriber", "$106.04", "4", "purchases")));
        assertTrue(rows(list, list.getAdapter().getItemCount() - 1).containsAll(Arrays.asList("Lanterns Vinyl LP", "2×", "Option: Size L", "View fan profile")));

        rows(list, 0);
        // rows(list, 0) above brings the header with the photo back into view before findViewById.
        tap(list.findViewById(R.id.image));
        Activity gallery = startNext();
        assertEquals("Profile photo", ((TextView) gallery.findViewById(R.id.title)).getText().toString());

        tap(list.findViewById(R.id.send_message));
        Activity dm = openNext();
        await(() -> dm.findViewById(R.id.post_comment_button).isEnabled());
        assertEquals("Ada Lind", ((TextView) dm.findViewById(R.id.recipient_name)).getText().toString());
        post(dm, "Thanks for the order!");
        MessageDeets[] thread = new MessageDeets[1];
        // The thread is read back through the band's messages for id 11 and Ada Lind; the callback
        // fills the one-slot array, and the test waits for it before checking the last cached
        // comment.
        User.getLoggedInSelectedBand().getMessages().getDMDeets(11, "Ada Lind", null, (deets, error) -> thread[0] = deets);
        await(() -> thread[0] != null);
        assertEquals("Thanks for the order!", thread[0].getCommentAt(thread[0].cachedCommentCount() - 1).getMessage());
    }

    @Test
    public void buyerWithoutAccountIsMailed() {
        RecyclerView list = supporter("Quinn Baker");
        // A mail app answering mailto SENDTO is registered so the send button for a supporter with
        // no account has an activity to start; the started intent must carry the buyer's address.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataScheme("mailto");
        ComponentName app = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, mail);
        rows(list, 0);
        tap(list.findViewById(R.id.send_message));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertArrayEquals(new String[] {"quinn.baker@example.net"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void firstDmStartsAThreadAndDeletingItEndsIt() {
        RecyclerView list = supporter("Ben Okafor");
        rows(list, 0);
        tap(list.findViewById(R.id.send_message));
        Activity dm = openNext();
        await(() -> dm.findViewById(R.id.post_comment_button).isEnabled());
        post(dm, "Hi Ben!");
        assertTrue(rows(dm.findViewById(R.id.recycler_view), 0).contains("Hi Ben!"));
        List<String> top = rows(messagesList, 0);
        // In the messages list the thread's heading and its DM are exactly two row texts apart, so
        // the DM shows under the right thread.
        assertEquals(top.indexOf("Message to Ben Okafor") + 2, top.indexOf("Hi Ben!"));

        // Deleting the thread's only DM deletes the thread.
        row(dm.findViewById(R.id.recycler_view), "Hi Ben!").performLongClick();
        frame();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(dm::isFinishing);
        // After the DM screen finishes, the main screen is paused and resumed before the list is
        // searched, and the Ben Okafor thread must be gone.
        comeBackTo((Activity) messagesList.getContext());
        assertNull(find(messagesList, "Message to Ben Okafor"));
    }
}
