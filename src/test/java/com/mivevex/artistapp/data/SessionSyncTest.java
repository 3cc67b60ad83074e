/*
 * Tests sign-in, sync and band switching through SyncController, User and Login against the stub
 * server. Completion is detected by waiting on observable state: syncAgain waits until
 * getLastSyncResult returns a different object than it did before syncNow, and switchTo waits
 * until switchBand's callback reports a null error. The cases cover a label's synced data, a user
 * with several bands choosing and switching, an expired and a revoked token, a token request while
 * logged out, and falling back to the saved last successful sync when the server is down.
 */
package com.mivevex.artistapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Platform;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.Executors;

public class SessionSyncTest extends StubTestBase {

    /**
     * All-time total of one of the band's stat graphs, used to compare bands and syncs.
     */
    private static long allTime(Band band, BandStats.StatsType type) {
        return band.getStats().getGraphs().getGraph(type, BandStats.SliceTimeRange.ALL_TIME)
            .getTotalValue(BandStats.SliceTimeRange.ALL_TIME);
    }

    private static SyncController.SyncResult syncAgain() {
        // The result is compared by identity, so the wait ends only once syncNow has stored a new
        // result object, even one with the same content.
        final SyncController.SyncResult before = SyncController.getInstance().getLastSyncResult();
        SyncController.getInstance().syncNow();
        await(() -> SyncController.getInstance().getLastSyncResult() != before);
        return SyncController.getInstance().getLastSyncResult();
    }

    private static Band switchTo(long bandID) {
        // The error slot starts with a non-null placeholder, so the wait ends only when the
        // callback stores null. A callback with a real error keeps it waiting until await times
        // out.
        final Throwable[] error = { new Throwable("pending") };
        SyncController.getInstance().switchBand(bandID, e -> error[0] = e);
        await(() -> error[0] == null);
        return User.getLoggedInSelectedBand();
    }

    @Test
    public void loginSyncStoresUserBandAndItsData() {
        // Band 201 is the label this user selects.
        Band label = logIn("label@example.com", "labelpass", 201);

        User user = User.getLoggedInUser();
        assertEquals("northpier", user.getName());
        assertFalse(user.isAdmin());
        assertFalse(user.canSwitchBands());
        assertTrue(label.isLabel());
        assertEquals(2, label.getLabelMemberBands().size());
        assertTrue(allTime(label, BandStats.StatsType.VISITOR_PLAYS) > 0);
        assertTrue(allTime(label, BandStats.StatsType.SALES) > 0);
        assertFalse(label.getFans().getOverview().getRecentFollowers().isEmpty());
        assertNotNull(label.getMerchItems().getItems());
        // A null error means the sign-in sync finished without failure.
        assertNull(SyncController.getInstance().getLastSyncResult().error);
    }

    @Test
    public void userWithSeveralBandsPicksOneAndSwitches() {
        // Logs in directly rather than through logIn, which would also pick a band.
        Login.getInstance().login("artist@example.com", "artistpass", null, new Login.LoginCallback() {
            @Override public void onSuccess() { }
            @Override public void onFailure(Throwable e) { throw new AssertionError(e); }
        });
        await(() -> User.getLoggedInUser() != null);
        User user = User.getLoggedInUser();
        // A user with several bands has no band selected until one is picked.
        assertNull(user.getSelectedBand());
        assertTrue(user.canSwitchBands());
        final List<?>[] bands = new List<?>[1];
        // bands[0] is read right after this call, so the test passes only if getLinkedBands calls
        // back before it returns.
        user.getLinkedBands((list, error) -> bands[0] = list);
        assertEquals(2, bands[0].size());

        final int[] changes = new int[1];
        Observer observer = (o, arg) -> changes[0]++;
        User.getSelectedBandObservable().addObserver(observer);
        Band first = switchTo(101);
        Band second = switchTo(102);

        assertEquals(101, first.getID());
        assertEquals(102, second.getID());
        assertEquals("EUR", second.getCurrency().getCurrencyCode());
        // Exactly one notification per switch: two switches, two changes.
        assertEquals(2, changes[0]);
        // Different all-time sales show each band's own data was loaded.
        assertTrue(allTime(second, BandStats.StatsType.SALES) != allTime(first, BandStats.StatsType.SALES));
    }

    @Test
    public void expiredAccessTokenIsRefreshed() {
        logIn("label@example.com", "labelpass", 201);
        stub.expireAccessTokens();

        // The sync succeeds with expired tokens and the login survives, so the token was
        // refreshed.
        assertNull(syncAgain().error);
        assertTrue(Login.getInstance().isLoggedIn());
    }

    /** Logged out, a request for a token gets none, and no refresh that could be refused is sent. */
    @Test
    public void loggedOutTokenRequestSendsNoRefresh() throws Exception {
        final String[] shown = new String[1];
        SyncController.getInstance().setLoginPresenter((live, message) -> shown[0] = message);
        // The token is asked for on a separate thread, and idle then runs anything it posted to
        // the main looper, so any login prompt would be recorded before the check.
        assertNull(Executors.newSingleThreadExecutor().submit(() -> Login.getInstance().getAccessToken()).get());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shown[0]);
    }

    @Test
    public void revokedLoginReachesTheLoginPresenter() {
        logIn("label@example.com", "labelpass", 201);
        final String[] shown = new String[1];
        SyncController.getInstance().setLoginPresenter((live, message) -> shown[0] = message);
        stub.revokeTokens();

        SyncController.getInstance().syncNow();
        // Revoked tokens make the sync reach the login presenter, after which the user is logged
        // out and cleared.
        await(() -> shown[0] != null);
        assertFalse(Login.getInstance().isLoggedIn());
        assertNull(User.getLoggedInUser());
    }

    @Test
    public void lastSuccessfulSyncStandsInForAFailedOne() {
        logIn("label@example.com", "labelpass", 201);
        SyncController sync = SyncController.getInstance();
        // Dates are compared in whole seconds, so only differences below a second are allowed.
        long synced = sync.getLastSyncResult().date.getTime() / 1000;
        final File cache = new File(Platform.getConfiguration().getExternalDir(), "last_successful_sync.json");
        // The saved sync file is awaited separately, since the sync result can be set before the
        // file has content.
        await(() -> cache.length() > 0);
        // With the server stopped, the next sync has to fail.
        stub.stop();
        assertNotNull(syncAgain().error);

        // Loading the saved sync replaces the failed result with the last successful one, down to
        // its date.
        sync.loadLastSuccessfulSync();
        assertNull(sync.getLastSyncResult().error);
        assertEquals(synced, sync.getLastSyncResult().date.getTime() / 1000);
    }
}
