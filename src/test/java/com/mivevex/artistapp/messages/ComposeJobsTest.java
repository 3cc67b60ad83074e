/*
 * Drives the compose screen opened from the messages list header as the artist of band 101. It
 * checks recipient counts as filters change, confirming and posting text with an image, the Pro
 * upsell for an unpaid band, and location and spending filters for a Pro band. It also covers
 * recreating the screen with the image menu open, and a post that fails. compose() keeps the
 * messages list in the list field so the first test can read the new message there after compose
 * finishes. Counts are read only once recipient_count is visible.
 */
package com.mivevex.artistapp.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Message;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.pro.ProCheckoutActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** Compose to fans: text and image, the recipient filter, the live count, confirm and post. */
public class ComposeJobsTest extends MessagesJobsBase {

    /** Opens compose from the messages tab's list header. */
    private RecyclerView list;

    /**
     * Each call signs in anew through messagesTab and overwrites list; rows(list, 0) scrolls to
     * the top so that child 0 is the header holding the compose button.
     */
    private Activity compose() {
        Activity main = messagesTab();
        list = main.findViewById(R.id.recycler_view);
        rows(list, 0);
        tap(list.getChildAt(0).findViewById(R.id.compose_button));
        return openNext();
    }

    /** Waits until the recipient line shows a count, and returns it. */
    private static String count(View root) {
        // Visibility is the only thing waited on, so a count that is already showing is read at
        // once.
        await(() -> root.findViewById(R.id.recipient_count).getVisibility() == View.VISIBLE);
        return text(root, R.id.recipient_count);
    }

    /** Attaches an image as a user does: taps attach and picks one in a gallery app. */
    private void attachImage(Activity compose) throws Exception {
        // The gallery app is installed before the tap so the pick has an activity to go to; answer
        // then hands compose a 40 by 30 picked image as an OK result.
        installGalleryApp();
        tap(compose.findViewById(R.id.attach_image_button));
        answer(compose, Activity.RESULT_OK, pickedImage(40, 30));
    }

    @Test
    public void textAndImageAreConfirmedAndPosted() throws Exception {
        Activity compose = compose();
        // The unfiltered audience is 16 fans, and post stays disabled until text is typed.
        assertEquals("16 recipients", count(compose.getWindow().getDecorView()));
        assertFalse(compose.findViewById(R.id.post).isEnabled());
        ((EditText) compose.findViewById(R.id.message_text)).setText("Porch show on Sunday");
        assertTrue(compose.findViewById(R.id.post).isEnabled());

        attachImage(compose);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.image_preview).getVisibility());

        tap(compose.findViewById(R.id.post));
        Dialog confirm = dialog();
        assertEquals("Send this message to 16 fans?", text(confirm.getWindow().getDecorView(), R.id.title));
        // The first confirm tap starts the post; the second, made right after, must not add
        // another message, which the check on messages.get(1) below confirms.
        tap(confirm.findViewById(R.id.confirm_button));
        // A second tap while the post runs sends nothing more.
        tap(confirm.findViewById(R.id.confirm_button));
        await(compose::isFinishing);
        // Waits until AsyncTask's shared pool has no running or queued task, then idles the main
        // looper, so work started by the post and results posted back to the main thread are done
        // before the band's messages are read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<Message> messages = User.getLoggedInSelectedBand().getMessages().getMessages();
        Message top = messages.get(0);
        assertEquals("Porch show on Sunday", top.getMessageText());
        assertNotEquals("Porch show on Sunday", messages.get(1).getMessageText());
        assertNotNull(top.getImageId());
        // The messages list kept by compose() now shows the new post at the top with its recipient
        // line.
        assertTrue(rows(list, 0).containsAll(Arrays.asList("Sent to 16 fans", "Porch show on Sunday")));
    }

    @Test
    public void filterRowsOfAnUnpaidBandCountLiveAndUpsellPro() {
        Activity compose = compose();
        tap(compose.findViewById(R.id.filter_button));
        View filter = dialog().getWindow().getDecorView();
        // Counts run from all 16, to 9 for followers only, to 5 for subscribers only; the choice
        // carries back to the compose screen's count and description.
        assertEquals("16 recipients", count(filter));
        tap(filter.findViewById(R.id.type_followers_only));
        assertTrue(filter.findViewById(R.id.type_followers_only).isSelected());
        assertEquals("9 recipients", count(filter));
        tap(filter.findViewById(R.id.type_subscribers_only));
        assertEquals("5 recipients", count(filter));
        assertEquals("5 recipients", count(compose.getWindow().getDecorView()));
        assertEquals("Subscribers", text(compose.getWindow().getDecorView(), R.id.filter_description));

        // For an unpaid band the location and spending choices are hidden; the spending upsell
        // offers Pro instead, and its upgrade button starts checkout for a result.
        assertEquals(View.GONE, filter.findViewById(R.id.location_any).getVisibility());
        assertEquals(View.GONE, filter.findViewById(R.id.spent_1).getVisibility());
        tap(filter.findViewById(R.id.spending_pro_upsell));
        View upsell = dialog().getWindow().getDecorView();
        assertEquals("Upgrade to Pro for $10 a month to choose recipients by location and spending.", text(upsell, R.id.upsell_text));
        tap(upsell.findViewById(R.id.upgrade_button));
        assertEquals(ProCheckoutActivity.class.getName(), shadowOf(compose).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void proBandFiltersBySpendingLocationAndRadius() {
        // Marking band 101 as Pro in the stub's record before compose opens shows the spending and
        // location choices and hides the upsell.
        stub.record("bands", 101).getAsJsonObject("pro_info").addProperty("is_pro", true);
        Activity compose = compose();
        tap(compose.findViewById(R.id.filter_button));
        View filter = dialog().getWindow().getDecorView();
        assertEquals("16 recipients", count(filter));
        assertEquals(View.GONE, filter.findViewById(R.id.spending_pro_upsell).getVisibility());
        // Spending tier 4 narrows the audience to 2 fans, and spent_any restores all 16.
        tap(filter.findViewById(R.id.spent_4));
        assertTrue(filter.findViewById(R.id.spent_4).isSelected());
        assertEquals("2 recipients", count(filter));
        tap(filter.findViewById(R.id.spent_any));
        assertEquals("16 recipients", count(filter));

        tap(filter.findViewById(R.id.location_any));
        RecyclerView places = dialog().findViewById(R.id.recycler_view);
        ((EditText) dialog().findViewById(R.id.search_entry)).setText("berl");
        await(() -> rows(places, 0).contains("Berlin, Germany"));
        tap(row(places, "Berlin, Germany"));
        // A centre alone gives 2 recipients; widening to 250 miles gives 3, and the description
        // then combines radius, place and spending.
        assertEquals("2 recipients", count(filter));
        assertEquals("Berlin, Germany", text(filter, R.id.location_center_text));

        tap(filter.findViewById(R.id.location_radius));
        Dialog radii = dialog();
        tap(row(radii.findViewById(R.id.list), "250 miles"));
        // The radius takes effect only through the positive button, after its row is chosen.
        tap(radii.findViewById(R.id.positiveButton));
        assertEquals("3 recipients", count(filter));
        assertEquals("All fans within 250 miles of Berlin, Germany who bought anything", text(compose.getWindow().getDecorView(), R.id.filter_description));

        tap(filter.findViewById(R.id.location_center));
        // Choosing None as the centre clears location: the count goes back to 16 and location_any
        // shows again.
        tap(row(dialog().findViewById(R.id.recycler_view), "None"));
        assertEquals("16 recipients", count(filter));
        assertEquals(View.VISIBLE, filter.findViewById(R.id.location_any).getVisibility());
    }

    /** A screen recreated, as on a rotation, while the image chooser is open does not crash. */
    @Test
    public void imageChooserOpenWhenTheScreenIsRecreated() throws Exception {
        Activity compose = compose();
        attachImage(compose);
        // Tapping the preview opens the image menu; recreate then happens with that menu on
        // screen, and the old instance must end up destroyed without a crash.
        tap(compose.findViewById(R.id.image_preview));
        compose.recreate();
        frame();
        assertTrue(compose.isDestroyed());
    }

    @Test
    public void emptyMessageCannotBePostedAndAFailedPostKeepsTheDraft() throws Exception {
        Activity compose = compose();
        View post = compose.findViewById(R.id.post);
        EditText text = compose.findViewById(R.id.message_text);
        count(compose.getWindow().getDecorView());
        // Typing and then clearing shows that post is disabled again once the field is empty, not
        // only before the first input.
        text.setText("x");
        text.setText("");
        assertFalse(post.isEnabled());
        installGalleryApp();
        tap(compose.findViewById(R.id.attach_image_button));
        // An OK result with an empty intent carries no image and gives the snackbar instead of a
        // preview.
        answer(compose, Activity.RESULT_OK, new Intent());
        assertEquals("No image selected.", text(compose.getWindow().getDecorView(), R.id.snackbar_text));
        attachImage(compose);
        assertTrue(post.isEnabled());
        tap(compose.findViewById(R.id.image_preview));
        // Item 2 of the preview's menu, followed by the positive button of the dialog it opens,
        // leaves no preview; with no text either, post is disabled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        frame();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
        assertEquals(View.GONE, compose.findViewById(R.id.image_preview).getVisibility());
        assertFalse(post.isEnabled());

        text.setText("Porch show on Sunday");
        tap(post);
        Dialog confirm = dialog();
        // Fans 11 to 28 get their accounts closed in the stub after the confirm dialog opens but
        // before confirming, so the post that follows fails.
        for (long fan = 11; fan <= 28; fan++) {
            // The fans close their accounts before the post reaches the server.
            stub.record("fans", fan).addProperty("account", false);
        }
        confirm.findViewById(R.id.confirm_button).performClick();
        // The spinner shows right after the click and hides when the post ends; the screen stays
        // open and keeps the typed text.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.spinny).getVisibility());
        await(() -> confirm.findViewById(R.id.spinny).getVisibility() == View.GONE);
        assertFalse(compose.isFinishing());
        assertEquals("Porch show on Sunday", text.getText().toString());
    }
}
