/*
 * Exercises a band's message model against the server after signing in as band 101. The tests post
 * a comment, load older messages across a sync and delete one, send a bulk message with an image,
 * and count recipients for a fan filter. Each call reports through a callback that writes into a
 * small array. The test awaits that array, then checks the model and, where it matters, a fresh
 * fetch of the message details.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MessagesModelTest extends StubTestBase {

    /**
     * Waits for either the details or an error, and fails if an error came back.
     */
    private MessageDeets deets(BandMessages messages, String token) {
        final MessageDeets[] result = new MessageDeets[1];
        final Throwable[] error = new Throwable[1];
        messages.getMessageDeets(token, (deets, t) -> { result[0] = deets; error[0] = t; });
        await(() -> result[0] != null || error[0] != null);
        assertNull(error[0]);
        return result[0];
    }

    @Test
    public void commentIsPostedAndReadBack() {
        BandMessages messages = logIn("artist@example.com", "artistpass", 101).getMessages();
        Message message = null;
        for (Message m : messages.getMessages()) {
            // Takes the first message that is neither DM type nor tralbum type; the test needs at
            // least one such message.
            if (message == null && !m.isDMType() && !m.isTralbumType()) {
                message = m;
            }
        }
        int count = message.getCommentCount();
        MessageDeets deets = deets(messages, message.getToken());

        final MessageDeets.Comment[] posted = new MessageDeets.Comment[1];
        deets.postComment("See you at the show", (comment, error) -> posted[0] = comment);
        await(() -> posted[0] != null);
        // The listed message's comment count rises by one as soon as the post succeeds, without a
        // refetch.
        assertEquals(count + 1, message.getCommentCount());

        MessageDeets reread = deets(messages, message.getToken());
        assertEquals(count + 1, reread.getCommentCount());
        // The last cached comment of a fresh fetch holds the posted text and is marked as from the
        // band.
        MessageDeets.Comment last = reread.getCommentAt(reread.cachedCommentCount() - 1);
        assertEquals("See you at the show", last.getMessage());
        assertTrue(last.isFromBand());
    }

    @Test
    public void olderMessagesStayThroughTheNextSyncUntilDeleted() {
        Band band = logIn("artist@example.com", "artistpass", 101);
        final BandMessages messages = band.getMessages();
        int firstPage = messages.getMessages().size();
        assertTrue(messages.hasMore());
        // -1 marks that the callback has not run yet, since a count of 0 is a valid answer.
        final int[] added = {-1};
        messages.loadOlderMessages((count, error) -> added[0] = count);
        await(() -> added[0] >= 0);
        assertEquals(firstPage + added[0], messages.getMessages().size());
        // After one older page nothing more remains, and the HashSet check shows no message is
        // held twice.
        assertFalse(messages.hasMore());
        List<Message> held = new ArrayList<>(messages.getMessages());
        assertEquals(held.size(), new HashSet<>(held).size());

        final boolean[] done = new boolean[1];
        // A sync for the same band must leave the list exactly as it was, older page included.
        SyncController.getInstance().switchBand(band.getID(), error -> done[0] = true);
        await(() -> done[0]);
        assertEquals(held, messages.getMessages());

        final String[] deleted = new String[1];
        messages.deleteMessage(held.get(1).getToken(), (token, error) -> deleted[0] = token);
        await(() -> deleted[0] != null);
        // Deleting the message at index 1 makes deletedMessageIndices report that single index
        // against the held list.
        assertEquals(Collections.singletonList(1), messages.deletedMessageIndices(held));
    }

    @Test
    public void bulkMessageWithImageGoesOnTop() {
        Band band = logIn("artist@example.com", "artistpass", 101);
        final FanFilter filter = new FanFilter(band);
        // A negative count means the recipient count is still loading; setType below shows it
        // drops back to -1.
        await(() -> filter.getRecipientCount() >= 0);
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);

        final boolean[] done = new boolean[1];
        final Throwable[] error = new Throwable[1];
        // The message carries a 40x30 blue bitmap and the filter's spec; done is set whether or
        // not the post failed.
        band.getMessages().postBulkMessage("Tour dates are up", image, filter.getSpec(), t -> { error[0] = t; done[0] = true; });
        await(() -> done[0]);
        assertNull(error[0]);

        Message top = band.getMessages().getMessages().get(0);
        assertEquals("Tour dates are up", top.getMessageText());
        // The new message sits first, with the same recipient count the filter showed, and its
        // details carry an image id.
        assertEquals(filter.getRecipientCount(), top.getRecipientCount());
        assertNotNull(deets(band.getMessages(), top.getToken()).getImageId());
    }

    @Test
    public void recipientCountFollowsTheFilter() {
        Band band = logIn("artist@example.com", "artistpass", 101);
        final FanFilter filter = new FanFilter(band);
        await(() -> filter.getRecipientCount() >= 0);
        int allFans = filter.getRecipientCount();

        filter.setType(FanFilter.Type.SUBSCRIBERS_ONLY);
        // Changing the type resets the count to -1 until the new count arrives, which must be
        // positive and below the count for all fans.
        assertEquals(-1, filter.getRecipientCount());
        await(() -> filter.getRecipientCount() >= 0);
        assertTrue(filter.getRecipientCount() > 0);
        assertTrue(filter.getRecipientCount() < allFans);

        // Location and spending stay pro-only: a band without pro keeps its filter as it was.
        filter.setLocation("Portland");
        assertNull(filter.getSpec().getLocation());
    }
}
