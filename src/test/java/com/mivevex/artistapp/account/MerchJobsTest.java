/*
 * Drives the merch page of the profile tab and the merch editor against the stub server. The tests
 * check that searches filter the list, that edits made through the editor's dialogs land in the
 * stub's item records, and that out-of-range values are refused. merchPage opens the tab for a
 * band, editor searches for one item and opens it, and merch reads that item's merch object from
 * the stub so each test can assert what the server stored. The list holds a search row at position
 * 0 above the items, which is why counts are written as one plus the item count.
 */
package com.mivevex.artistapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mivevex.artistapp.R;

import org.junit.Test;

/** Merch list and the merch editor, from the profile tab's merch page. */
public class MerchJobsTest extends ScreenJobsBase {

    private Activity merchPage(long bandID) {
        Activity main = openTab("artist@example.com", "artistpass", bandID, R.id.profile);
        // The second tab of the profile's tab layout is the merch page.
        tap(((ViewGroup) main.findViewById(R.id.tab_layout)).getChildAt(1));
        return main;
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Opens the band 101 item with the given title from the merch list. */
    private Activity editor(String title) {
        Activity main = merchPage(101);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        ((EditText) row(list, 0).itemView.findViewById(R.id.search_field)).setText(title);
        // One search row plus the single matching item.
        await(() -> list.getAdapter().getItemCount() == 1 + 1);
        // Lets a frame pass so the new rows are laid out before a view holder is looked up.
        frame();
        tap(row(list, 1).itemView);
        Activity editor = startNext();
        // The editor's fields are not filled at once, so wait until its title matches the one
        // searched for.
        await(() -> text(editor.findViewById(R.id.title), R.id.title).equals(title));
        return editor;
    }

    private JsonObject merch(long itemID) {
        return stub.record("items", itemID).getAsJsonObject("merch");
    }

    @Test
    public void merchListSearchesAndOpensAnItem() {
        Activity main = merchPage(101);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Band 101 lists four items under the search row, and while items exist the why-merch
        // overlay stays hidden.
        assertEquals(1 + 4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.why_merch_overlay).getVisibility());
        ((EditText) row(list, 0).itemView.findViewById(R.id.search_field)).setText("cass");
        await(() -> list.getAdapter().getItemCount() == 1 + 1);
        frame();
        assertEquals("Lanterns Cassette", text(row(list, 1).itemView, R.id.title));
        // Clearing the search must bring back all four items.
        tap(row(list, 0).itemView.findViewById(R.id.search_clear));
        await(() -> list.getAdapter().getItemCount() == 1 + 4);
        frame();
        // The third item is expected to be private and to show its badge.
        assertEquals(View.VISIBLE, row(list, 3).itemView.findViewById(R.id.private_badge).getVisibility());
        tap(row(list, 1).itemView);
        assertTrue(startNext() instanceof EditMerchActivity);
    }

    @Test
    public void bandWithoutMerchSeesWhyMerch() {
        // Marks item 1110 as a bundle in the stub before band 102's page opens; the overlay must
        // then be visible.
        stub.record("items", 1110).addProperty("type", "bundle");
        Activity main = merchPage(102);
        assertEquals(View.VISIBLE, main.findViewById(R.id.why_merch_overlay).getVisibility());
    }

    @Test
    public void textEditsReachTheServer() {
        Activity editor = editor("Lanterns Vinyl LP");
        Dialog title = editText(editor.findViewById(R.id.title_row), "Lanterns Double LP");
        await(() -> !title.isShowing());
        Dialog description = editText(editor.findViewById(R.id.description_row), "Two discs.");
        await(() -> !description.isShowing());
        Dialog price = editText(editor.findViewById(R.id.price_row), "30");
        await(() -> !price.isShowing());
        ViewGroup regions = editor.findViewById(R.id.quantity_regions);
        // The second region row, whose total is stored at index 1 of the stub's inventory array.
        Dialog europe = editText(regions.getChildAt(1), "25");
        await(() -> !europe.isShowing());

        assertEquals("Lanterns Double LP", stub.record("items", 1010).get("title").getAsString());
        assertEquals("Two discs.", merch(1010).get("description").getAsString());
        // The price typed as 30 is stored as 3000, in hundredths.
        assertEquals(3000, merch(1010).get("price").getAsLong());
        assertEquals(25, merch(1010).getAsJsonArray("inventory").get(1).getAsJsonObject().get("total").getAsInt());
        assertEquals("Lanterns Double LP", text(editor.findViewById(R.id.title_row), R.id.title));
        assertEquals("Two discs.", text(editor.findViewById(R.id.description_row), R.id.description));
        assertEquals("25", text(regions.getChildAt(1), R.id.value));
    }

    @Test
    public void choicesReachTheServer() {
        Activity editor = editor("Lanterns Vinyl LP");
        tap(editor.findViewById(R.id.nyp));
        await(() -> merch(1010).get("is_nyp").getAsBoolean());

        tap(editor.findViewById(R.id.type_row));
        Dialog types = dialog();
        // pickOther returns the label it chose, and the type row must show that label afterwards.
        // The stub's type_id must then differ from 2.
        String type = pickOther(types);
        tap(types.findViewById(R.id.positiveButton));
        await(() -> !types.isShowing());
        assertEquals(type, text(editor.findViewById(R.id.type_row), R.id.type));
        assertTrue(merch(1010).get("type_id").getAsLong() != 2);

        tap(editor.findViewById(R.id.visibility_row));
        Dialog visibility = dialog();
        pickOther(visibility);
        tap(visibility.findViewById(R.id.positiveButton));
        await(() -> !visibility.isShowing());
        assertFalse("public".equals(merch(1010).get("visibility").getAsString()));

        tap(editor.findViewById(R.id.shipping_row));
        Dialog shipping = dialog();
        ((EditText) shipping.findViewById(R.id.fulfillment_days)).setText("5");
        tap(shipping.findViewById(R.id.shipping_exception));
        tap(shipping.findViewById(R.id.save_button));
        await(() -> !shipping.isShowing());
        assertEquals(5, merch(1010).get("fulfillment_days").getAsInt());
        assertTrue(merch(1010).get("shipping_exception").getAsBoolean());
    }

    @Test
    public void imagesAddReplaceAndDelete() throws Exception {
        installGalleryApp();
        Activity editor = editor("Lanterns Vinyl LP");
        tap(editor.findViewById(R.id.add_photo_button));
        answer(editor, Activity.RESULT_OK, pickedImage(500, 500));
        // The added image becomes the second entry in the item's images, and its id is kept to
        // detect the replacement.
        await(() -> merch(1010).getAsJsonArray("images").size() == 2);
        long added = merch(1010).getAsJsonArray("images").get(1).getAsLong();
        await(() -> editor.findViewById(R.id.small_image_1).getVisibility() == View.VISIBLE);

        tap(editor.findViewById(R.id.small_image_1));
        answerFrom(editor, gallery -> tap(gallery.findViewById(R.id.replaceButton)));
        answer(editor, Activity.RESULT_OK, pickedImage(400, 400));
        // Replacing the second image must give that entry a new id in the stub.
        await(() -> merch(1010).getAsJsonArray("images").get(1).getAsLong() != added);

        tap(editor.findViewById(R.id.big_image));
        answerFrom(editor, gallery -> {
            tap(gallery.findViewById(R.id.deleteButton));
            confirm();
        });
        await(() -> merch(1010).getAsJsonArray("images").size() == 1);
        // After the big image is deleted, one image remains and its id is not 8001.
        assertTrue(merch(1010).getAsJsonArray("images").get(0).getAsLong() != 8001);
        await(() -> editor.findViewById(R.id.small_image_1).getVisibility() == View.GONE);
    }

    /**
     * Prices outside the item's range and a quantity too large for a number can't be saved;
     * visibility needs an image first, and the first image of a private item offers to change it.
     */
    @Test
    public void priceOutsideRangeAndVisibilityWithoutImageAreRefused() throws Exception {
        installGalleryApp();
        Activity editor = editor("Quiet Hours T-Shirt");
        tap(editor.findViewById(R.id.price_row));
        Dialog price = dialog();
        EditText amount = price.findViewById(R.id.edit_text);
        View save = price.findViewById(R.id.positive_button);
        amount.setText("0.99");
        // 0.99 and 1000.01 fall just outside the accepted range and keep save disabled, while 1000
        // enables it.
        assertFalse(save.isEnabled());
        amount.setText("1000.01");
        assertFalse(save.isEnabled());
        amount.setText("1000");
        assertTrue(save.isEnabled());
        price.dismiss();
        frame();

        tap(((ViewGroup) editor.findViewById(R.id.quantity_regions)).getChildAt(0));
        Dialog quantity = dialog();
        ((EditText) quantity.findViewById(R.id.edit_text)).setText("99999999999");
        assertFalse(quantity.findViewById(R.id.positive_button).isEnabled());
        quantity.dismiss();
        frame();

        tap(editor.findViewById(R.id.visibility_row));
        // With no image, tapping visibility only shows an alert, and the stub's price and
        // visibility stay unchanged.
        assertEquals(editor.getString(R.string.visibility_image_alert_text), text(dialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals(2000, merch(1012).get("price").getAsLong());
        assertEquals("private", merch(1012).get("visibility").getAsString());
        dialog().dismiss();

        tap(editor.findViewById(R.id.big_add_image_button));
        answer(editor, Activity.RESULT_OK, pickedImage(500, 500));
        await(() -> merch(1012).getAsJsonArray("images").size() == 1);
        // Adding the first image to this private item brings up a prompt to change its visibility.
        // Confirming it offers public as the first option.
        await(() -> text(dialog().getWindow().getDecorView(), R.id.alertTitle).equals(editor.getString(R.string.merch_chage_visibility_promp_title)));
        confirm();
        RecyclerView options = dialog().findViewById(R.id.list);
        assertEquals(editor.getString(R.string.visibility_option_public), text(options.getChildAt(0), R.id.title));
    }
}
