/*
 * Robolectric tests for the pro page, reached from the profile tab's settings. They cover
 * upgrading through a checkout WebView, and cancelling and then resubscribing. The tests write the
 * stub's band record, under pro_info, to set the state the server reports, and read it back to
 * check what the app changed. checkout asserts the loaded URL, and follow then imitates the page
 * navigating by calling the WebViewClient's shouldOverrideUrlLoading with a path on the API host.
 * This is how the checkout screen decides to finish.
 */
package com.mivevex.artistapp.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.account.ScreenJobsBase;
import com.mivevex.shared.network.API;

import org.junit.Test;

/** Pro: the pro page from the profile tab, its checkout (billing stand-in) and plan changes. */
public class ProJobsTest extends ScreenJobsBase {
    /**
     * One day in seconds; the pro_info dates are Unix seconds, taken from currentTimeMillis() /
     * 1000.
     */
    private static final long DAY = 86_400L;

    private Activity proPage() {
        Activity main = openTab("artist@example.com", "artistpass", 101, R.id.profile);
        tap(main.findViewById(R.id.settings_pro));
        return startNext();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The checkout page as the billing stand-in serves it, and where its links lead. */
    private static WebView checkout(Activity proPage) {
        tap(proPage.findViewById(R.id.upgrade_button));
        // The checkout is started for a result, so its intent is peeked from the pro page and
        // launched by hand.
        Activity checkout = start(shadowOf(proPage).peekNextStartedActivityForResult().intent);
        WebView page = checkout.findViewById(R.id.webview);
        assertEquals("http://" + API.getInstance().getHost() + "/checkout_service?buyer_id=101&id=201&from=artistapp",
                shadowOf(page).getLastLoadedUrl());
        return page;
    }

    private static void follow(WebView page, String path) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://" + API.getInstance().getHost() + path);
        frame();
    }

    @Test
    public void upgradeThroughCheckoutStaysUnpaidUntilPaid() {
        Activity pro = proPage();
        assertTrue(shown(pro, R.id.upgrade_container));
        assertEquals("Upgrade to Pro for $10 a month.", text(pro.getWindow().getDecorView(), R.id.upgrade_text));

        WebView page = checkout(pro);
        follow(page, "/pro");
        Activity checkout = (Activity) page.getContext();
        assertTrue(checkout.isFinishing());
        // Following /pro while unpaid still finishes the checkout. Its result is handed back, yet
        // the record stays not pro and the upgrade offer stays shown.
        answer(pro, shadowOf(checkout).getResultCode(), null);
        assertFalse(stub.record("bands", 101).getAsJsonObject("pro_info").get("is_pro").getAsBoolean());
        assertTrue(shown(pro, R.id.upgrade_container));

        // Only test code can make the billing stand-in paid: the page then leads to /download.
        page = checkout(pro);
        // The record is made paid before following /download, so the pro page's reload sees is_pro
        // with a since_date of now.
        stub.record("bands", 101).getAsJsonObject("pro_info").addProperty("is_pro", true);
        stub.record("bands", 101).getAsJsonObject("pro_info").addProperty("since_date", System.currentTimeMillis() / 1000);
        follow(page, "/download");
        Activity paid = (Activity) page.getContext();
        await(paid::isFinishing);
        answer(pro, shadowOf(paid).getResultCode(), null);
        // A successful upgrade shows a dialog with a dismiss button and swaps the upgrade panel
        // for the subscription panel.
        assertTrue(dialog().findViewById(R.id.dismiss_button) != null);
        assertFalse(shown(pro, R.id.upgrade_container));
        assertTrue(shown(pro, R.id.subscription_container));
    }

    @Test
    public void cancelThenResubscribe() {
        // Sets up a subscription 40 days old with the next bill 20 days ahead, one that can be
        // resumed without a checkout.
        JsonObject info = stub.record("bands", 101).getAsJsonObject("pro_info");
        long now = System.currentTimeMillis() / 1000;
        info.addProperty("is_pro", true);
        info.addProperty("since_date", now - 40 * DAY);
        info.addProperty("next_billing_date", now + 20 * DAY);
        info.addProperty("resubscribe_requires_checkout", false);
        Activity pro = proPage();
        assertTrue(shown(pro, R.id.subscription_container));
        assertTrue(shown(pro, R.id.cancel_button));
        assertFalse(shown(pro, R.id.resubscribe_button));

        tap(pro.findViewById(R.id.cancel_button));
        // Cancelling sets a non-null expiration_date in the record and swaps cancel for
        // resubscribe. The text then gives the end date.
        await(() -> shown(pro, R.id.resubscribe_button));
        assertFalse(info.get("expiration_date").isJsonNull());
        assertFalse(shown(pro, R.id.cancel_button));
        assertTrue(text(pro.getWindow().getDecorView(), R.id.next_payment_text).startsWith("Pro ends on"));

        tap(pro.findViewById(R.id.resubscribe_button));
        // Resubscribing sets expiration_date back to JSON null and brings back the next payment
        // date.
        await(() -> shown(pro, R.id.cancel_button));
        assertTrue(info.get("expiration_date").isJsonNull());
        assertTrue(text(pro.getWindow().getDecorView(), R.id.next_payment_text).startsWith("Next payment on"));
    }
}
