/*
 * Drives the whole app from its launch against the stub server. It covers the login screen when
 * logged out, sign-in through the band switcher to the main tabs, pushes that sync or notify, deep
 * links that switch band, and metrics flushed when the UI hides. Tests begin with launch, signIn
 * or logIn from StubTestBase. They move between screens with start and startNext and wait on stub
 * data with await. Two helpers imitate the system: openLink resolves a view link to the app's own
 * activity, and receivePush hands a bundle to MessagingService as a RemoteMessage.
 */
package com.mivevex.artistapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.mivevex.android.shared.Switcher;
import com.mivevex.android.shared.SwitcherButton;
import com.mivevex.artistapp.account.EditMerchActivity;
import com.mivevex.artistapp.data.StubTestBase;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.login.BandSwitcherActivity;
import com.mivevex.artistapp.login.LoginActivity;
import com.mivevex.artistapp.messages.MessageFragment;
import com.mivevex.artistapp.push.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: ArtistApp as Robolectric starts it from the manifest. */
public class AppStartTest extends StubTestBase {

    @Test
    public void startLoggedOutShowsLogin() {
        Activity first = launch();
        assertTrue(first instanceof LoginActivity);
        assertEquals(View.VISIBLE, first.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void signInReachesMainTabsWithOrdersBadge() {
        // Signing in leads to the band switcher rather than straight to the tabs.
        Activity switcher = signIn(launch(), "artist@example.com", "artistpass");
        assertTrue(switcher instanceof BandSwitcherActivity);
        RecyclerView list = switcher.findViewById(R.id.list);
        // Waits for the adapter to be set and filled with the stub's two bands before a row is
        // tapped.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Activity main = startNext();
        assertTrue(main instanceof RootTabActivity);
        // Tapping the first row selects band 101 and opens the main tabs, which have five tab
        // buttons.
        assertEquals(101, User.getLoggedInSelectedBand().getID());
        Switcher tabs = main.findViewById(R.id.tab_switcher);
        assertEquals(5, tabs.getChildCount());
        int unshipped = User.getLoggedInSelectedBand().getMerchOrders().getTotalUnshippedOrders();
        assertEquals(13, unshipped);
        // The orders tab badge must show the same unshipped count that the band's merch orders
        // report, 13 here.
        assertEquals("13", ((SwitcherButton) tabs.getTab(R.id.orders)).getBadgeText());
    }

    @Test
    public void startSignedInWithoutBandShowsBandSwitcher() {
        assertTrue(signIn(launch(), "artist@example.com", "artistpass") instanceof BandSwitcherActivity);
        // A second launch, while signed in but with no band chosen, goes straight to the band
        // switcher again.
        assertTrue(launch() instanceof BandSwitcherActivity);
    }

    @Test
    public void syncPushSyncs() {
        logIn("artist@example.com", "artistpass", 101);
        // Changes the band's name only on the stub, so the new name can show up locally only after
        // the push causes a sync.
        stub.record("bands", 101).addProperty("name", "The Louder Hours");
        receivePush(new Bundle());
        await(() -> "The Louder Hours".equals(User.getLoggedInSelectedBand().getName()));
    }

    @Test
    public void notificationPushOpensTheMessageItNames() {
        logIn("artist@example.com", "artistpass", 101);
        Bundle push = new Bundle();
        // These keys make the bundle a notification message. notification_type also stops
        // receivePush from marking it as a sync.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "New comment");
        push.putString("gcm.n.body", "Kemi commented");
        push.putString("notification_type", "bc");
        push.putString("band_id", "101");
        push.putString("token", "m101");
        receivePush(push);
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New comment", shadowOf(notification).getContentTitle());

        // Starting the notification's saved intent opens the main tabs. Those then start an
        // activity that wraps MessageFragment and carries the message token.
        assertTrue(start(shadowOf(notification.contentIntent).getSavedIntent()) instanceof RootTabActivity);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageFragment.class.getName(), opened.getStringExtra("com.mivevex.widget.bcactivity.wrapped_fragment_class"));
        assertEquals("m101", opened.getStringExtra("com.mivevex.message.token"));
    }

    @Test
    public void deepLinksForAnotherBandSwitchBandAndOpenTheirView() {
        logIn("artist@example.com", "artistpass", 101);
        // A link to band 102 while 101 is selected must switch the selected band.
        assertTrue(openLink("band_id=102&view=orders") instanceof RootTabActivity);
        assertEquals(102, User.getLoggedInSelectedBand().getID());
        // A merch link with a package id switches back to 101 and starts the merch editor with
        // that package id as an extra.
        assertTrue(openLink("band_id=101&view=merch&package_id=1010") instanceof RootTabActivity);
        assertEquals(101, User.getLoggedInSelectedBand().getID());
        Intent editor = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EditMerchActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1010, editor.getLongExtra("com.mivevex.package_id", 0));
    }

    @Test
    public void metricsRecordedOnScreensReachStatRecordOnFlush() {
        logIn("artist@example.com", "artistpass", 101);
        Activity main = start(new Intent(RuntimeEnvironment.getApplication(), RootTabActivity.class));
        main.findViewById(R.id.plays).performClick();
        // Hiding the UI through onTrimMemory is expected to flush the recorded tap, so the stub's
        // count for the event reaches one.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        await(() -> stub.recordedEvents("OVERVIEW_PLAYS_TAP") == 1);
    }

    /** Opens the app's link with the given query, as the system does, and returns the screen it leads to. */
    private static Activity openLink(String query) {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://artists.example/app?" + query));
        link.setPackage(app.getPackageName());
        // Resolves the link through the package manager, so the activity that declares it receives
        // the link, as the system would choose.
        link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        start(link);
        return startNext();
    }

    /** Hands a push to the app's messaging service as Firebase does for an app in front. */
    private static void receivePush(Bundle push) {
        // Every push gets a message id, since the RemoteMessage is built straight from this
        // bundle.
        push.putString("google.message_id", "push-1");
        // Bundles without notification_type are sent as sync pushes.
        if (!push.containsKey("notification_type")) {
            push.putString("sync", "true");
        }
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
    }
}
