/*
 * Runs the pro upgrade checkout inside a WebView and closes once the purchase completes or the
 * flow is left. onResume loads the band's checkout URL once, behind a spinner that the
 * WebViewClient hides when each page finishes. The client answers HTTP auth challenges only for
 * the API host, using the stored credentials. It also watches navigation to that host: /download
 * means the purchase succeeded, so the fragment records a metric and starts an account sync. When
 * that sync reports back, it sets result 1 and finishes the activity; /pro finishes the activity
 * without setting a result.
 */
package com.mivevex.artistapp.pro;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.BaseFragment;
import com.mivevex.android.shared.widget.ModalSpinnyView;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.SyncController;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.util.BCLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Fragment class with a WebView for pro subscription checkout.
 */
public class ProCheckoutFragment extends BaseFragment
{
    @BindView(R.id.spinny) ModalSpinnyView mSpinny;
    @BindView(R.id.webview) WebView mWebView;

    // makes sure the checkout is only started once
    private boolean checkoutStarted = false;

    /**
     * One client serves the WebView for its whole life; its callbacks use the fragment's mSpinny
     * and call back into showCheckoutSuccess and getBaseActivity.
     */
    private final WebViewClient webViewClient = new WebViewClient()
    {
        @Override
        public void onReceivedHttpAuthRequest(final WebView webview, final HttpAuthHandler handler, final String host, final String realm)
        {
            // pass http auth through to the api host
            API api = API.getInstance();
            // Credentials go out only when the challenging host equals the API host, ignoring
            // case, and a password is configured; any other challenge is cancelled rather than
            // left pending.
            if (host.equalsIgnoreCase(api.getHost()) && api.getHttpPassword() != null) {
                // we're on the domain that needs http auth and we have one set, so use it
                handler.proceed(api.getHttpUsername(), api.getHttpPassword());
            }
            else {
                // not the api host or we don't have http auth set
                handler.cancel();
            }
        }
        @Override
        public void onPageFinished(WebView webView, String url)
        {
            // Runs after every page load, including later navigations inside the checkout, not
            // only the first page.
            mSpinny.hide(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url)
        {
            Uri uri = Uri.parse(url);
            API api = API.getInstance();
            // The host comparison ignores case; a URL with no host, such as about:blank, is left
            // for the WebView to load.
            if (uri.getHost() == null || !uri.getHost().equalsIgnoreCase(api.getHost())) {
                // not url of interest
                LOG.debug(this, "not overriding url loading", uri, "!= api host", api.getHost());
                return false;
            }

            if ("/download".equalsIgnoreCase(uri.getPath())) {
                LOG.debug(this, "overriding /download to show checkout success");
                showCheckoutSuccess();

                return true;
            }
            if ("/pro".equalsIgnoreCase(uri.getPath())) {
                LOG.debug(this, "overriding /pro by finishing activity");
                // With no base activity this branch falls through, and the /pro URL loads normally
                // in the WebView.
                if (getBaseActivity() != null) {
                    getBaseActivity().finish();

                    return true;
                }
            }
            // The level check skips the verbose call entirely for every URL passed through when
            // verbose logging is off.
            if (LOG.isLoggable(BCLog.LogLevel.VERBOSE))
                LOG.verbose(this, "not overriding url loading", uri);

            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pro_checkout_fragment, container, false);
        ButterKnife.bind(this, view);

        // DOM storage, JavaScript and cookie acceptance are set here, before onResume issues the
        // first loadUrl; CookieManager is app-wide, so the cookie setting reaches every WebView in
        // the app.
        WebSettings webViewSettings = mWebView.getSettings();
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setJavaScriptEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        mWebView.setWebViewClient(webViewClient);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The flag lives only on this fragment instance and is not saved in savedInstanceState, so
        // pause/resume cycles keep the loaded page, while a recreated fragment starts over and
        // records a second start metric.
        if (checkoutStarted) {
            // we've already started a checkout
            return;
        }
        checkoutStarted = true;
        Metrics.record(Metrics.EventType.PRO_UPGRADE_START_ANDROID);

        // start the pro upgrade checkout process
        Band band = User.getLoggedInSelectedBand();
        if (band == null) {
            // Unlike a Java assert, this AssertionError is thrown whether or not assertions are
            // enabled, so a missing band crashes here.
            throw new AssertionError("No band selected for pro checkout");
        }

        mSpinny.show(false);
        // Later navigations from this page are filtered by shouldOverrideUrlLoading above.
        mWebView.loadUrl(ArtistAppModules.getProModule().getCheckoutServiceURL(band));
    }

    /**
     * Reached only from the /download intercept. The spinner stays up while syncing. The observer
     * runs once, and its result code 1 is the value ProInfoFragment.onActivityResult checks before
     * showing the success dialog.
     */
    private void showCheckoutSuccess()
    {
        mSpinny.show(true);

        Metrics.record(Metrics.EventType.PRO_UPGRADE_COMPLETE_ANDROID);

        // sync our account to bring in purchase changes
        SyncController.getInstance().getSyncObservable().addBaseObserver(new Observer()
        {
            @Override
            public void update(Observable observable, Object arg)
            {
                // Removed first, so later syncs do not run this close logic again.
                observable.deleteObserver(this);

                // close the checkout activity
                final FragmentActivity activity = ProCheckoutFragment.this.getActivity();
                // getActivity is null if the fragment was detached before the sync reported back;
                // then nothing is closed and no result is set.
                if (activity != null) {
                    activity.setResult(1);
                    activity.finish();
                }
            }
        });
        // The observer is added before syncNow is called, so it is already in place for the
        // notification this sync sends.
        SyncController.getInstance().syncNow();
    }
}
