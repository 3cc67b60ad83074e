/*
 * Checks the messages tab of the main screen: the first page, scrolling to the end to load older
 * messages until the end marker, and opening a message's comments with the field focused. It also
 * checks the compose button, both on the list header and on the empty view of band 301, which has
 * no messages. assertComposeOpens reads the last started intent and checks that its
 * wrapped-fragment extra names ComposeMessageFragment.
 */
package com.mivevex.artistapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.android.shared.Switcher;
import com.mivevex.artistapp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Messages list: the first page, older pages, the compose button, the empty state. */
public class MessagesJobsTest extends MessagesJobsBase {

    private static void assertComposeOpens() {
        assertEquals(ComposeMessageFragment.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class"));
    }

    @Test
    public void listLoadsOlderPagesAndOpensCompose() {
        Activity main = messagesTab();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<String> first = rows(list, 0);
        assertTrue(first.contains("New record coming soon. Thank you for listening."));
        // Each check scrolls to the current last item, pulling in older pages until the footer
        // says there are no more.
        await(() -> rows(list, list.getAdapter().getItemCount() - 1).contains("No more messages"));
        assertTrue(rows(list, list.getAdapter().getItemCount() - 1).contains("Happy new year from the porch."));

        // The comment button of the row with 25 comments opens its thread, whose first row repeats
        // the message and whose comment field has focus.
        tap(row(list, "25 comments").findViewById(R.id.write_comment));
        Activity thread = openNext();
        await(() -> thread.findViewById(R.id.post_comment_button).isEnabled());
        assertTrue(thread.findViewById(R.id.new_comment_field).isFocused());
        assertTrue(rows(thread.findViewById(R.id.recycler_view), 0).contains("New record coming soon. Thank you for listening."));

        // Scrolls back to the top so child 0 is the header with the compose button.
        rows(list, 0);
        tap(list.getChildAt(0).findViewById(R.id.compose_button));
        assertComposeOpens();
    }

    @Test
    public void bandWithoutMessagesShowsComposeInstead() {
        // Band 301, signed in as admin, has no messages: the list is gone and the empty view
        // offers compose instead.
        logIn("admin@example.com", "adminpass", 301);
        Activity main = launch();
        tap((View) ((Switcher) main.findViewById(R.id.tab_switcher)).getTab(R.id.messages));
        View empty = main.findViewById(R.id.no_messages_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view).getVisibility());
        tap(empty.findViewById(R.id.compose_button));
        assertComposeOpens();
    }
}
