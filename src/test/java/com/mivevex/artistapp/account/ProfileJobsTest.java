/*
 * Drives the profile tab of the launched app as the signed-in artist of band 101 and checks each
 * edit twice: in the server's band record, read through stub.record, and in the text the settings
 * panel shows. Every test opens the tab through profile(), which waits until the panel is enabled.
 * The tests then work through dialogs with the base class's tap, editText and dialog helpers, and
 * wait for each dialog to close before the next step. The location test swaps in PortlandGeocoder
 * so the current-place row has a fixed answer. The photo test installs a gallery app and answers
 * the activities the profile starts for a result with generated PNG files.
 */
package com.mivevex.artistapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.login.LoginActivity;
import com.mivevex.shared.data.Genre;
import com.mivevex.shared.network.Login;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Profile: each edit from the profile tab reaches the server and shows on the page. */
public class ProfileJobsTest extends ScreenJobsBase {

    /** The device's geocoder answers Portland for any fix. */
    @Implements(Geocoder.class)
    public static class PortlandGeocoder {
        /**
         * Replaces Geocoder.getFromLocation while this shadow is active: the coordinates and max
         * are ignored, and a single US address with locality Portland and admin area Oregon comes
         * back.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Portland");
            address.setAdminArea("Oregon");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    /**
     * Every test signs in as the same artist with band 101, whose record the assertions read back.
     */
    private Activity profile() {
        return openTab("artist@example.com", "artistpass", 101, R.id.profile);
    }

    @Test
    public void nameBioTagsAndSitesReachTheServer() {
        Activity main = profile();
        View page = main.findViewById(R.id.settings_panel);
        Dialog name = editText(main.findViewById(R.id.settings_name_item), "Quieter Hours");
        // dialog() returns the latest dialog shown, so waiting for each edit dialog to close keeps
        // the next lookup from finding a stale one.
        await(() -> !name.isShowing());
        Dialog bio = editText(main.findViewById(R.id.settings_bio_item), "Fast songs now.");
        await(() -> !bio.isShowing());
        Dialog tags = editText(main.findViewById(R.id.settings_tags_item), "Drone, Folk");
        await(() -> !tags.isShowing());
        tap(main.findViewById(R.id.settings_sites_item));
        Dialog sites = dialog();
        ((EditText) sites.findViewById(R.id.value_edit_1)).setText("quiethours.example/live");
        tap(sites.findViewById(R.id.save_button));
        await(() -> !sites.isShowing());

        JsonObject band = stub.record("bands", 101);
        JsonObject settings = band.getAsJsonObject("settings");
        assertEquals("Quieter Hours", band.get("name").getAsString());
        assertEquals("Fast songs now.", settings.get("bio").getAsString());
        assertEquals("drone, folk", settings.get("tag_list").getAsString());
        assertEquals("http://quiethours.example/live", settings.getAsJsonArray("sites").get(0).getAsString());
        assertEquals("Quieter Hours", text(page, R.id.settings_name));
        assertEquals("Fast songs now.", text(page, R.id.settings_bio));
        assertEquals("Drone, Folk", text(page, R.id.settings_tags));
        assertEquals("http://quiethours.example/live", text(page, R.id.settings_sites));
    }

    @Test
    @Config(shadows = PortlandGeocoder.class)
    public void genreAndLocationFromLookupAndSearch() {
        // The coarse location permission and a last known GPS fix at the default 0,0 give the
        // location dialog a place to hand to the geocoder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        Activity main = profile();
        View page = main.findViewById(R.id.settings_panel);

        tap(main.findViewById(R.id.settings_genre_item));
        Dialog genres = dialog();
        // pickOther taps an unchecked genre and returns its shown title. The loop finds the Genre
        // whose search text equals that title and keeps the last match, so an unmatched title
        // leaves picked null and the assertions below throw.
        String title = pickOther(genres);
        Genre picked = null;
        for (Genre genre : Genre.ALPHABETIC_ORDER) {
            picked = genre.getSearchText().equals(title) ? genre : picked;
        }
        tap(genres.findViewById(R.id.positiveButton));
        await(() -> !genres.isShowing());
        // The server receives the genre's id, while the panel shows the genre's toString form.
        assertEquals(picked.getId(), stub.record("bands", 101).getAsJsonObject("settings").get("genre_id").getAsLong());
        assertEquals(picked.toString(), text(page, R.id.settings_genre));

        tap(main.findViewById(R.id.settings_location_item));
        Dialog search = dialog();
        RecyclerView places = search.findViewById(R.id.recycler_view);
        // The first row comes from the geocoder's Portland address, with the US country code shown
        // as "United States". Waiting for it shows the current-place lookup has finished before
        // any text is typed.
        await(() -> places.findViewHolderForAdapterPosition(0) != null
                && text(places.findViewHolderForAdapterPosition(0).itemView, R.id.location_value).equals("Portland, Oregon, United States"));
        ((EditText) search.findViewById(R.id.search_entry)).setText("berl");
        // frame runs what the text change scheduled, such as a search debounce.
        frame();
        // Waiting until row 0 has a location_text view shows that the search results for "berl"
        // are in.
        await(() -> places.findViewHolderForAdapterPosition(0) != null
                && places.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.location_text) != null);
        tap(places.findViewHolderForAdapterPosition(0).itemView);
        tap(search.findViewById(R.id.save_button));
        await(() -> !search.isShowing());
        // Saving the first result for "berl" stores "Berlin, Germany" on the server, and the panel
        // shows the same.
        assertEquals("Berlin, Germany", stub.record("bands", 101).getAsJsonObject("settings").get("location").getAsString());
        assertEquals("Berlin, Germany", text(page, R.id.settings_location));
    }

    /**
     * Photo: the band photo is drawn; delete, add (a too small image is refused) and
     * replace through the gallery screen and the image picker.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoDeleteAddAndReplace() throws Exception {
        useGraphicsHere();
        installGalleryApp();
        Activity main = profile();
        ViewGroup photo = main.findViewById(R.id.settings_photo);
        // The band image is the photo group's last child, and nothing is measured until it has a
        // drawable.
        ImageView shown = (ImageView) photo.getChildAt(photo.getChildCount() - 1);
        await(() -> shown.getDrawable() != null);
        frame();
        // After one more frame, the view's centre pixel must match the expected ARGB value, read
        // by rendering the view under native graphics.
        assertEquals(0xffa83b5c, drawnCentre(photo));

        tap(photo);
        // answerFrom starts the gallery screen the tap asked for, deletes and confirms there, then
        // hands that screen's result back to the profile.
        answerFrom(main, gallery -> {
            tap(gallery.findViewById(R.id.deleteButton));
            confirm();
        });
        // The deletion clears photo_id on the server before the photo group is hidden.
        await(() -> stub.record("bands", 101).get("photo_id").isJsonNull());
        await(() -> photo.getVisibility() == View.GONE);

        tap(main.findViewById(R.id.settings_add_photo));
        // A 300x300 pick is under the 480-pixel minimum, so an alert shows instead of an upload.
        answer(main, Activity.RESULT_OK, pickedImage(300, 300));
        await(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(android.R.id.message) != null);
        assertEquals("The image must be at least 480 pixels wide and high.", text(dialog().getWindow().getDecorView(), android.R.id.message));
        dialog().dismiss();
        tap(main.findViewById(R.id.settings_add_photo));
        // A 600x600 pick passes the minimum: the server gets a new photo_id, and the logged-in
        // band's photo id must match it.
        answer(main, Activity.RESULT_OK, pickedImage(600, 600));
        await(() -> !stub.record("bands", 101).get("photo_id").isJsonNull());
        long added = stub.record("bands", 101).get("photo_id").getAsLong();
        await(() -> photo.getVisibility() == View.VISIBLE);
        assertEquals(added, User.getLoggedInSelectedBand().getPhotoID().numericId);

        tap(photo);
        // Tapping replace in the gallery leads the profile to start another activity for a result,
        // which is answered with an 800x600 image.
        answerFrom(main, gallery -> tap(gallery.findViewById(R.id.replaceButton)));
        answer(main, Activity.RESULT_OK, pickedImage(800, 600));
        await(() -> stub.record("bands", 101).get("photo_id").getAsLong() != added);
        // A changed photo_id proves the replacement, and its stored width is the picked image's
        // 800.
        assertEquals(800, stub.record("bands", 101).get("photo_width").getAsInt());
    }

    /** The colour the view draws at its centre. */
    private static int drawnCentre(View view) {
        // The bitmap has the view's own size, so the centre is half of each side; a 200x100 view
        // is read at pixel (100, 50).
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /** Log out: confirmed on the profile, the login is revoked and the login screen shows. */
    @Test
    public void logOutRevokesTheLoginAndShowsLogin() {
        Activity main = profile();
        // One live login exists before logging out and none after; the local Login must also
        // report signed out.
        assertEquals(1, stub.liveLogins());
        tap(main.findViewById(R.id.settings_logout));
        confirm();
        // startNext returns the next activity started, which must be the login screen.
        assertTrue(startNext() instanceof LoginActivity);
        await(() -> stub.liveLogins() == 0);
        assertFalse(Login.getInstance().isLoggedIn());
    }

    /** A too-long name can't be saved; the server's answers to a bad site and too many tags show on their field. */
    @Test
    public void serverErrorsShowOnTheirField() {
        Activity main = profile();
        // A name of 101 x characters keeps the dialog's save button disabled, so the server keeps
        // the original name.
        Dialog name = editText(main.findViewById(R.id.settings_name_item), new String(new char[101]).replace('\0', 'x'));
        assertFalse(name.findViewById(R.id.positive_button).isEnabled());
        assertEquals("The Quiet Hours", stub.record("bands", 101).get("name").getAsString());
        name.dismiss();

        Dialog tags = editText(main.findViewById(R.id.settings_tags_item), "a, b, c, d, e, f");
        // Six tags are sent, and the server's refusal shows as a new alert; waiting until dialog()
        // differs from the tags dialog finds it.
        await(() -> dialog() != tags);
        assertEquals("At most 5 tags are allowed.", text(dialog().getWindow().getDecorView(), android.R.id.message));
        tags.dismiss();

        tap(main.findViewById(R.id.settings_sites_item));
        Dialog sites = dialog();
        // add_row adds a second field, value_edit_2. The error for its text shows on that field,
        // and the server's sites never receive it.
        tap(sites.findViewById(R.id.add_row));
        ((EditText) sites.findViewById(R.id.value_edit_2)).setText("not a site");
        tap(sites.findViewById(R.id.save_button));
        EditText second = sites.findViewById(R.id.value_edit_2);
        await(() -> second.getError() != null);
        assertEquals("This does not look like a web address.", second.getError().toString());
        assertFalse(stub.record("bands", 101).getAsJsonObject("settings").getAsJsonArray("sites").toString().contains("not a site"));
    }
}
