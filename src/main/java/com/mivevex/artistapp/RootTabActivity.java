/*
 * Main screen after login: a bottom tab switcher over five fragment stacks managed by a
 * ContainerNavigator, with each tab id mapped to the root fragment of its stack. On first creation
 * it turns push notification extras or a link URI into a LinkNavigator and navigates. When the
 * target belongs to another band, it switches band first and restarts itself through
 * ArtistApp.showMainActivity. While resumed it observes sync progress and the unshipped order
 * count to keep the profile thumbnail and orders badge current, and it pauses sync on stop and
 * resumes it on restart. Without a selected band it sends the user to the band switcher or to
 * login and builds no views.
 */
package com.mivevex.artistapp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.link.LinkNavigator;

import bundle.BundleUtils;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.ContainerNavigator;
import com.mivevex.android.shared.NavigatorHost;
import com.mivevex.android.shared.SelectableView;
import com.mivevex.android.shared.Switcher;
import com.mivevex.android.shared.SwitcherButton;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.account.AccountTabs;
import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.artistapp.data.ArtistPushNotifications;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.artistapp.home.HomeFragmentTabs;
import com.mivevex.artistapp.messages.MessagesTabActivity;
import com.mivevex.artistapp.orders.MerchOrdersFragment;
import com.mivevex.artistapp.stats.StatsPagerFragment;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.image.ImageCache;
import com.mivevex.shared.image.ImageId;
import com.mivevex.shared.image.ImageRequest;
import com.mivevex.shared.image.ImageSpec;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.android.material.snackbar.Snackbar;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RootTabActivity extends BaseActivity implements NavigatorHost, ImageRequest.ImageRequestCallback {

    private ModalSpinnyView spinner;

    /**
     * Thumbnail size in dp; at density 2.0 it becomes a 74 px square with a 37 px radius in
     * updateProfileImage.
     */
    static int profileThumbDp = 37;

    private ContainerNavigator tabNavigator;

    /**
     * Added in onResume and removed in onPause, so sync changes refresh the thumbnail only while
     * the activity is in front.
     */
    private final Observer syncObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            updateProfileImage();
        }
    };
    /**
     * Same lifetime as syncObserver; follows the selected band's unshipped order count for the
     * orders badge.
     */
    private final Observer ordersObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            updateOrdersBadge();
        }
    };

    /**
     * The last thumbnail request started; it is kept so that a request with an equal spec is not
     * repeated and a replaced request can be cancelled.
     */
    ImageRequest profileThumbRequest;

    private Switcher tabSwitcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tabs cannot be built without a selected band, so control passes to the band
        // switcher (logged in) or to login, and the method returns before setContentView.
        if(User.getLoggedInSelectedBand() == null) {
            if (Login.getInstance().isLoggedIn()) {
                ArtistApp.getInstance().showBandSwitcher(this, true);
            } else {
                ArtistApp.getInstance().showLoginActivity(this);
            }
            return;
        }

        Platform.getConfiguration().setLoggingEnabled(false);

        // resume the current sync
        SyncController.getInstance().resumeSync();

        setContentView(R.layout.activity_root_tab);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        assert supportActionBar != null;
        supportActionBar.setDisplayShowTitleEnabled(true);

        // configure the container navigator, etc
        Map tabStacks = new ArrayMap<>(5);
        // Keys are tab view ids: a tap passes the tapped view's id to selectStack, so these ids
        // must match the views inside tab_switcher.
        tabStacks.put(R.id.home, HomeFragmentTabs.class);
        tabStacks.put(R.id.stats, StatsPagerFragment.class);
        tabStacks.put(R.id.messages, MessagesTabActivity.class);
        tabStacks.put(R.id.orders, MerchOrdersFragment.class);
        tabStacks.put(R.id.profile, AccountTabs.class);

        // Returning 0 gives stack changes no transition animation; fragments are placed in
        // root_container.
        tabNavigator = new ContainerNavigator(this, tabStacks) {
            @Override
            protected int getTransitionAnimation(boolean isShowingChildStack, boolean isNewStack) {
                return 0;
            }

            @Override
            protected int getContainerId() {
                return R.id.root_container;
            }

        };

        tabSwitcher = findViewById(R.id.tab_switcher);
        tabSwitcher.setListener(new Switcher.TabListener() {
            @Override
            public void onClick(View view) {
                // Tapping a tab selects its stack; a double tap pops that stack back to its root
                // fragment.
                tabNavigator.selectStack(view.getId());
            }

            @Override
            public boolean onDoubleTap(View v) {
                tabNavigator.popToRoot(v.getId());
                return true;

            }
        });

        spinner = findViewById(R.id.modal_spinny);

        // Home is selected before any navigation, so a push or link always lands on an existing
        // stack; with no extras or URI, home stays the visible tab.
        tabNavigator.selectStack(R.id.home);

        // onSaveInstanceState always sets handled_navigation, so a recreated activity, for example
        // after rotation, does not replay the push or link navigation from its launch intent.
        if(savedInstanceState == null || !savedInstanceState.getBoolean("com.mivevex.artistapp.handled_navigation", false)) {

            Bundle extras = getIntent().getExtras();
            // allowSwitch is false only when navigate restarted this activity after a band switch;
            // navigate then receives no bundle or URI and refuses a second switch instead of
            // looping.
            boolean allowSwitch = true;
            if (extras != null) {
                allowSwitch = extras.getBoolean("com.mivevex.artistapp.allow_notification_band_switch", true);
            }

            // Extras carrying notification_type come from a tapped notification; only the known
            // data keys are copied into the map from which the push type and event data are
            // parsed.
            if (extras != null && extras.containsKey("notification_type")) {
                Map<String, String> data = BundleUtils.toMap(extras, ArtistPushNotifications.DATA_KEYS);

                LinkNavigator nav = LinkNavigator.fromPush(PushNotifications.PushType.fromRawType(data.get("notification_type")), ActivityFeed.EventData.parse(data));
                navigate(nav, true, allowSwitch ? extras : null, null);

            } else if (getIntent().getData() != null) {
                Uri uri = getIntent().getData();
                // Only the URI's query string is given to LinkNavigator.
                navigate(LinkNavigator.fromUrl(uri.getQuery()), true, null, allowSwitch ? uri : null);
            } else {
                LOG.info("Starting RootTabActivity defaulting to home tab");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("com.mivevex.artistapp.handled_navigation", true);
    }

    @Override
    public void onBackPressed() {
        // The navigator handles back first; the activity finishes only when the navigator returns
        // false.
        if (!tabNavigator.onBackPressed()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume; initAppCenter does nothing outside the PREVIEW environment.
        ArtistApp.getInstance().initAppCenter(this);

        // make sure badges, etc are valid
        updateOrdersBadge();
        // Both views are refreshed here because changes made while paused were not observed.
        updateProfileImage();

        SyncController.getInstance().getSyncObservable().addObserver(syncObserver);

        Band band = User.getLoggedInSelectedBand();
        // Orders are not observed when no band is selected.
        if (band != null) {
            band.getMerchOrders().getTotalUnshippedOrdersObservable().addObserver(ordersObserver);
        }

        tabNavigator.setPaused(false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SyncController.getInstance().getSyncObservable().deleteObserver(syncObserver);
        Band band = User.getLoggedInSelectedBand();
        if (band != null) {
            band.getMerchOrders().getTotalUnshippedOrdersObservable().deleteObserver(ordersObserver);
        }
        tabNavigator.setPaused(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onCreate resumes sync on first start, this resumes it on each return from stopped, and
        // onStop pauses it, so sync runs only while the screen is visible.
        SyncController.getInstance().resumeSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SyncController.getInstance().pauseSync();

        if(LOG.isLoggable(BCLog.LogLevel.DEBUG)) { LOG.debug("Image cache stats:\n" + ImageCache.getInstance().getStats()); }
    }

    @Override
    public void setSelectedStack(int id_select) {
        tabSwitcher.selectTab(id_select);
    }

    @Override
    public void onFragmentDetached(BaseFragment fragment) {
        // Detached fragments are removed from the navigator's stacks.
        tabNavigator.removeFragment(fragment);
    }

    @Override
    public void onFragmentAtFront(BaseFragment fragment) {
        fragment.setAtFront(true);
    }

    @Override
    public void onFragmentShown(BaseFragment fragment) {
    }

    public void showSpinner(boolean animate){
        spinner.show(animate);
    }

    public void hideSpinner(boolean animate){
        spinner.hide(animate);
    }

    /**
     * Shows the unshipped order count on the orders tab, for example 3 as the localized text for
     * 3, while zero sets null badge text. Nothing changes when no band is selected, and the cast
     * requires the orders tab to be a SwitcherButton.
     */
    private void updateOrdersBadge() {
        Band band = User.getLoggedInSelectedBand();
        if (band != null) {
            int unshipped = band.getMerchOrders().getTotalUnshippedOrders();
            SwitcherButton orderButton = (SwitcherButton) tabSwitcher.getTab(R.id.orders);

            orderButton.setBadgeText(unshipped == 0 ? null : Platform.getLocalizer().formatNumber(unshipped));
        }
    }


    /**
     * The select and focus helpers differ only in the tab id and the pager page index they pass to
     * selectTabPage.
     */
    public void selectHomeTab() {
        selectTabPage(R.id.home, 1);
    }

    public void selectStatsTab() {
        selectTabPage(R.id.stats, 0);
    }

    public void focusStatsTab() {
        selectTabPage(R.id.stats, 1);
    }

    public void selectMessagesTab() {
        selectTabPage(R.id.messages, 0);
    }

    public void focusMessagesTab() {
        selectTabPage(R.id.messages, 1);
    }

    public void selectOrdersTab() {
        selectTabPage(R.id.orders, 0);
    }

    public void focusProfileTab() {
        selectTabPage(R.id.profile, 1);
    }

    /**
     * Selects the tab's stack, then moves to the page index only when the stack's returned
     * fragment is a BasePagerFragment.
     */
    private void selectTabPage(int tab, int page) {
        BaseFragment frag = tabNavigator.selectStack(tab);
        if (frag instanceof BasePagerFragment) {
            ((BasePagerFragment) frag).selectPage(page, false);
        }
    }

    /**
     * Works in three stages: switch band if needed, choose a tab for pushes only, then open a
     * detail screen. With no selected band it only logs a warning.
     */
    public void navigate(LinkNavigator nav, boolean isPush, final Bundle pushBundle, final Uri webUri) {
        Band currentBand = User.getLoggedInSelectedBand();

        if(currentBand == null) {
            LOG.warn("Cannot navigate to view without selected band");
            return;
        }

        Long nextBandId = nav.getBandId();

        // Example: a push for band 7 while band 3 is selected starts a switch to 7 and returns.
        // The restarted activity finds band 7 selected, skips this branch, and handles the tab and
        // view.
        if((nextBandId != null) && (nextBandId != currentBand.getID())) {
            // want to switch to another band
            if(pushBundle == null && webUri == null) {
                LOG.error(nav, "selected incorrect band", currentBand.getID(), "after switching. Ignoring.");
                return;
            }

            final Long finalNextBandId = nextBandId;
            LOG.info("RootTabActivity switching from band", currentBand.getID(), "to band", nextBandId, "before navigating", nav);

            // The spinner covers the screen until the switch ends. Success replaces this task
            // through showMainActivity; failure hides the spinner and shows the error in a
            // snackbar.
            showSpinner(true);
            SyncController sync = SyncController.getInstance();
            sync.switchBand(finalNextBandId, new SyncController.SwitchBandCallback() {
                @Override
                public void onSwitchedBand(Throwable error) {
                    if(error == null) {
                        // the band has switched, so restart the tab activity
                        Bundle extras = pushBundle == null ? new Bundle() : pushBundle;
                        // Marks the restart so that its onCreate passes no bundle or URI to
                        // navigate, which prevents a second switch.
                        extras.putBoolean("com.mivevex.artistapp.allow_notification_band_switch", false);

                        ArtistApp.getInstance().showMainActivity(extras, webUri);
                    } else {
                        hideSpinner(true);
                        Snackbar.make(
                                findViewById(android.R.id.content),
                                error.getLocalizedMessage(),
                                Snackbar.LENGTH_LONG
                        ).show();
                    }
                }
            });
            return;
        }


        // Tabs are chosen only for push navigation; Fans focuses page 1 of messages, and Merch
        // focuses page 1 of profile.
        if (isPush && (nav.getTab() != null)) {
            switch (nav.getTab()) {
                case Activity:
                    selectHomeTab();
                    break;
                case Fans:
                    focusMessagesTab();
                    break;
                case Messages:
                    selectMessagesTab();
                    break;
                case Orders:
                    selectOrdersTab();
                    break;
                case Merch:
                    focusProfileTab();
                    break;
            }
        }

        // Detail screens open on top of the selected tab and need their identifiers. A Fan view
        // prefers the fan id over the buyer email token, a DM needs both id and name, and a view
        // missing its identifiers is skipped.
        if (nav.getView() != null) {
            switch (nav.getView()) {
                case Merch:
                    if (nav.getItemId() != null) {
                        ArtistApp.getInstance().showEditMerch(this, nav.getItemId());
                    }
                    break;
                case Fan: {
                    Long fanId = nav.getItemId();
                    String buyerEmail = nav.getToken();
                    if (fanId != null) {
                        ArtistApp.getInstance().showSupporterWithImage(this, fanId, nav.getFanImageId());
                    } else if (buyerEmail != null) {
                        ArtistApp.getInstance().showSupporter(this, buyerEmail);
                    }
                    break;
                }
                case DM: {
                    Long fanId = nav.getItemId();
                    String fanName = nav.getFanName();
                    if (fanId != null && fanName != null) {
                        ArtistApp.getInstance().showDirectMessage(this, fanId, fanName, nav.getFanImageId());
                    }
                    break;
                }
                case Message: {
                    String token = nav.getToken();
                    if (token != null) {
                        ArtistApp.getInstance().showMessage(this, token);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Sets the profile tab icon to the selected band's photo, or back to the default icon when
     * there is no user, band or photo id. It runs on resume and on every sync update.
     */
    public void updateProfileImage() {

        if (tabSwitcher.getTab(R.id.profile) == null) {
            LOG.warn("no account bar item found setting up profile image");
            return;
        }

        User user = User.getLoggedInUser();
        if(user == null) {
            setProfileTabImage(null);
            return;
        }

        final Band band = user.getSelectedBand();
        if(band == null) {
            setProfileTabImage(null);
            return;
        }

        final ImageId imageId = band.getPhotoID();

        if (imageId == null) {
            LOG.debug("clearing profile image thumb for tab bar (no image id)");
            setProfileTabImage(null);
            return;
        }

        // Converts dp to pixels and asks for a square rounded with half its side as the radius,
        // which makes a circle.
        float profileThumbPx = getResources().getDisplayMetrics().density * profileThumbDp;
        final ImageSpec spec = ImageSpec.ofSquareOrRounded(
                imageId,
                (int) profileThumbPx,
                profileThumbPx / 2,
                218103808,
                1.0f);

        // An equal spec means the same thumbnail is already loading or shown, so nothing is
        // requested; a different spec cancels the old request before the new one starts.
        if (profileThumbRequest != null && spec.equals(profileThumbRequest.getSpec())) {
            LOG.debug("skipping profile image thumb request for tab bar with image id", imageId);
            return;
        }

        LOG.debug("making profile image thumb request for tab bar with image id", imageId);

        if (profileThumbRequest != null) {
            profileThumbRequest.cancel();
        }

        profileThumbRequest = new ImageRequest(spec, this);
        profileThumbRequest.start();
    }

    /**
     * Acts only when the profile tab is a SwitcherButton.
     */
    void setProfileTabImage(Bitmap image) {
        SelectableView tab = tabSwitcher.getTab(R.id.profile);

        if(tab instanceof SwitcherButton) {
            SwitcherButton button = (SwitcherButton) tab;
            if(image == null) {
                // No image, reset to the user icon.
                button.setImageDrawable(getDrawable(R.drawable.profile_tab_bar_icon_set));
            } else {
                button.setImageBitmap(image);
            }
        }
    }

    @Override
    public void onPartial(Object object) {
        // Partial results are shown straight away, and the complete image later replaces them.
        setProfileTabImage((Bitmap) object);
    }

    @Override
    public void onComplete(Object object) {
        setProfileTabImage((Bitmap) object);
    }

    @Override
    public void onError(Throwable error) {
        // Falls back to the default icon; clearing the request lets the next updateProfileImage
        // retry even with an equal spec.
        LOG.warn("Profile thumb load failed:", error);
        setProfileTabImage(null);
        profileThumbRequest = null;
    }

}
