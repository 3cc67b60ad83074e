/*
 * Binds an OverviewFragment to its inflated layout. It looks up the scroll view, the error text
 * and four box views by id, casts each to its field's type, and attaches a click listener to each
 * box that calls the fragment's matching handler. The four clickable views are kept in fields so
 * unbind can detach their listeners after nulling the fragment's fields; unbind works once and
 * throws on a repeat call.
 */
package com.mivevex.artistapp.home;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class OverviewFragment_ViewBinding implements Unbinder {
    private OverviewFragment target;
    private View playsView;
    private View salesView;
    private View fansView;
    private View merchArtAlertView;

    public OverviewFragment_ViewBinding(final OverviewFragment overviewFragment, View view) {
        this.target = overviewFragment;
        overviewFragment.mScrollView = Utils.findRequiredViewAsType(view, R.id.scroll_view, "field 'mScrollView'", ScrollView.class);
        // One lookup serves both the field and the click handler, and the description names both,
        // so a missing id reports every member that depends on it.
        View clickable = Utils.findRequiredView(view, R.id.plays, "field 'mPlayStatsBox' and method 'onPlaysClick'");
        // castView throws if the view at R.id.plays is not a StatsBox, the type the fragment's
        // field needs.
        overviewFragment.mPlayStatsBox = Utils.castView(clickable, R.id.plays, "field 'mPlayStatsBox'", OverviewFragment.StatsBox.class);
        this.playsView = clickable;
        // DebouncingOnClickListener ignores clicks arriving in quick succession after one it has
        // just passed on, so a double tap triggers the handler once.
        clickable.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                overviewFragment.onPlaysClick();
            }
        });

        clickable = Utils.findRequiredView(view, R.id.sales, "field 'mSalesStatsBox' and method 'onSalesClick'");
        overviewFragment.mSalesStatsBox = Utils.castView(clickable, R.id.sales, "field 'mSalesStatsBox'", OverviewFragment.StatsBox.class);
        this.salesView = clickable;
        clickable.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                overviewFragment.onSalesClick();
            }
        });

        clickable = Utils.findRequiredView(view, R.id.fans, "field 'mFansBox' and method 'onFansClick'");
        overviewFragment.mFansBox = Utils.castView(clickable, R.id.fans, "field 'mFansBox'", OverviewFragment.FansBox.class);
        this.fansView = clickable;
        clickable.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                overviewFragment.onFansClick();
            }
        });

        clickable = Utils.findRequiredView(view, R.id.merch_art_alert, "field 'mMerchArtAlert' and method 'onMerchArtAlertClick'");
        overviewFragment.mMerchArtAlert = Utils.castView(clickable, R.id.merch_art_alert, "field 'mMerchArtAlert'", OverviewFragment.AlertBox.class);
        this.merchArtAlertView = clickable;
        clickable.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v) {
                overviewFragment.onMerchArtAlertClick();
            }
        });

        // mError is looked up last but, like the others, must exist in the layout or binding
        // fails.
        overviewFragment.mError = Utils.findRequiredViewAsType(view, R.id.error, "field 'mError'", TextView.class);
    }

    @Override
    public void unbind() {
        OverviewFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mScrollView = null;
        target.mPlayStatsBox = null;
        target.mSalesStatsBox = null;
        target.mFansBox = null;
        target.mMerchArtAlert = null;
        target.mError = null;

        // Removing the listeners breaks the link from each view back to the fragment, which the
        // anonymous listeners capture.
        playsView.setOnClickListener(null);
        playsView = null;
        salesView.setOnClickListener(null);
        salesView = null;
        fansView.setOnClickListener(null);
        fansView = null;
        merchArtAlertView.setOnClickListener(null);
        merchArtAlertView = null;
    }
}
