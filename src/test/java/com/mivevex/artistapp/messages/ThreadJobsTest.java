/*
 * Robolectric tests for a message thread screen opened from the messages tab. They cover loading
 * older comments, polling for new ones, posting and deleting comments, replying to a DM, deleting
 * a message, and opening attached media. Each test starts with open, which reuses one messages tab
 * activity for the whole test, taps the row with the given text, and waits for the thread to load.
 * Each test then checks both the screen's list and the data layer, which deets reads by message
 * token.
 */
package com.mivevex.artistapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mivevex.android.shared.gallery.ImageGalleryActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.MessageDeets;
import com.mivevex.artistapp.data.User;

import org.junit.Test;

/** Message or DM thread, opened from the messages tab. */
public class ThreadJobsTest extends MessagesJobsBase {
    /**
     * The messages tab activity. It is created by the first open and reused afterwards, so a
     * second thread in the same test and the return after a deletion both use the same list.
     */
    private Activity main;

    /** Opens the thread whose list row shows the text, from the messages tab, and waits for it to load. */
    private Activity open(String text) {
        main = main == null ? messagesTab() : main;
        tap(row(main.findViewById(R.id.recycler_view), text));
        Activity thread = openNext();
        // An enabled post button is the sign that the thread has loaded; counting rows before that
        // could see a partial list.
        await(() -> thread.findViewById(R.id.post_comment_button).isEnabled());
        return thread;
    }

    private static MessageDeets deets(String token) {
        // A one-element array lets the callback lambda hand back its result, because a lambda can
        // only capture effectively final locals. A fetch that yields only an error leaves the slot
        // null, so the wait below does not end on it.
        MessageDeets[] result = new MessageDeets[1];
        User.getLoggedInSelectedBand().getMessages().getMessageDeets(token, (deets, error) -> result[0] = deets);
        await(() -> result[0] != null);
        return result[0];
    }

    /**
     * New comments are polled for while the thread is resumed: every 10 s on a real-time executor,
     * and at once on each resume, which this test uses.
     */
    @Test
    public void olderCommentsLoadAndNewOnesArriveByPolling() {
        Activity thread = open("New record coming soon. Thank you for listening.");
        RecyclerView list = thread.findViewById(R.id.recycler_view);
        // The count 2 + 1 + 20 is two rows ahead of the comments, one "Load older comments" row
        // and 20 comments. After loading, the count becomes 2 + 25 and the button row is gone.
        assertEquals(2 + 1 + 20, list.getAdapter().getItemCount());
        tap(row(list, "Load older comments").findViewById(R.id.older_comments_button));
        await(() -> list.getAdapter().getItemCount() == 2 + 25);
        assertFalse(rows(list, 2).contains("Load older comments"));

        // The comment is posted through the data layer, not the screen. The thread only shows it
        // after comeBackTo resumes the thread, which triggers an immediate poll.
        deets("m101").postComment("Posted from the laptop", (comment, error) -> { });
        await(() -> deets("m101").getCommentCount() == 26);
        comeBackTo(thread);
        await(() -> list.getAdapter().getItemCount() == 2 + 26);
        // Index 27 follows the 2 leading rows and the 25 earlier comments, so it holds the new
        // 26th comment. The row text joins the poster's name and the message with an en space.
        assertTrue(rows(list, 27).contains("The Quiet Hours\u2002Posted from the laptop"));

        // Tapping a commenter's picture opens that fan's page, and its first row must name the
        // fan.
        tap(row(list, "Emma Clarke\u2002Can't wait!").findViewById(R.id.fan_image));
        RecyclerView supporter = openNext().findViewById(R.id.recycler);
        await(() -> rows(supporter, 0).contains("Emma Clarke"));
    }

    @Test
    public void commentIsPostedAndDeleted() {
        Activity thread = open("We're in the studio this week.");
        RecyclerView list = thread.findViewById(R.id.recycler_view);
        int before = list.getAdapter().getItemCount();
        post(thread, "Back on Friday");
        assertEquals(before + 1, list.getAdapter().getItemCount());
        // The last cached comment, at cachedCommentCount() - 1, must be the one just posted.
        assertEquals("Back on Friday", deets("m102").getCommentAt(deets("m102").cachedCommentCount() - 1).getMessage());

        // A long click on one's own comment asks for deletion, and confirm accepts the dialog.
        row(list, "The Quiet Hours\u2002Back on Friday").performLongClick();
        confirm();
        await(() -> list.getAdapter().getItemCount() == before);
        // The list has two rows besides the comments, so once the row count is back to before, the
        // comment count is before - 2.
        assertEquals(before - 2, deets("m102").getCommentCount());
    }

    @Test
    public void dmIsRepliedTo() {
        Activity thread = open("Loved the show last night.");
        assertEquals("Greta Berg", ((TextView) thread.findViewById(R.id.recipient_name)).getText().toString());
        RecyclerView list = thread.findViewById(R.id.recycler_view);
        int before = list.getAdapter().getItemCount();
        post(thread, "Thanks for coming!");
        assertEquals(before + 1, list.getAdapter().getItemCount());
        // After posting, the new reply is the last row, at index before.
        assertTrue(rows(list, before).contains("Thanks for coming!"));
    }

    @Test
    public void messageIsDeleted() {
        Activity thread = open("We're in the studio this week.");
        tap(thread.findViewById(R.id.delete_message_button));
        confirm();
        // Deleting the message finishes the thread screen. Back on the tab, the deleted row must
        // be gone while another message's row stays.
        await(thread::isFinishing);
        comeBackTo(main);
        assertNull(find(main.findViewById(R.id.recycler_view), "We're in the studio this week."));
        assertNotNull(find(main.findViewById(R.id.recycler_view), "Lanterns is on vinyl now!"));
    }

    @Test
    public void imageOpensGalleryAndVideoOpensPlayer() {
        Activity thread = open("Lanterns is on vinyl now!");
        tap(row(thread.findViewById(R.id.recycler_view), "Lanterns is on vinyl now!").findViewById(R.id.image));
        Activity gallery = startNext();
        assertTrue(gallery instanceof ImageGalleryActivity);
        assertEquals(gallery.getString(R.string.message_title), ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        ViewPager pages = gallery.findViewById(R.id.gallery);
        // The gallery must show exactly one page, and the wait holds until its image has been
        // loaded.
        await(() -> pages.getChildCount() == 1 && ((ImageView) pages.findViewById(R.id.photoView)).getDrawable() != null);

        // open reuses main, so this thread is opened from the same tab as the first one.
        Activity video = open("A small thank-you: a demo from the porch sessions.");
        tap(row(video.findViewById(R.id.recycler_view), "A small thank-you: a demo from the porch sessions.").findViewById(R.id.image));
        Activity player = startNext();
        assertEquals("https://video.example/porch-demo.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void emptyCommentIsNotPostedAndOneOnAMessageDeletedElsewhereKeepsItsText() {
        Activity thread = open("We're in the studio this week.");
        EditText field = thread.findViewById(R.id.new_comment_field);
        int count = deets("m102").getCommentCount();
        tap(thread.findViewById(R.id.post_comment_button));
        // With an empty field, the post button stays visible and the comment count is unchanged,
        // so nothing was sent.
        assertEquals(View.VISIBLE, thread.findViewById(R.id.post_comment_button).getVisibility());
        assertEquals(count, deets("m102").getCommentCount());

        field.setText("Back on Friday");
        String[] deleted = new String[1];
        // The message is deleted behind the open thread, so the next post targets a message that
        // no longer exists.
        User.getLoggedInSelectedBand().getMessages().deleteMessage("m102", (token, error) -> deleted[0] = token);
        await(() -> deleted[0] != null);
        // performClick is called directly so that the disabled field can be checked right after
        // the click, before any waiting.
        thread.findViewById(R.id.post_comment_button).performClick();
        assertFalse(field.isEnabled());
        await(field::isEnabled);
        // When the post fails, the field is enabled again and keeps the typed text.
        assertEquals("Back on Friday", field.getText().toString());
    }
}
