/*
 * Hosts the merch editor for one merch item of the logged-in user's selected band, chosen by the
 * id in the starting intent. onCreate finds the item, inflates the layout, hands the item to the
 * attached EditMerchFragment and then requests the item's details; the two callbacks pass the
 * result to the fragment or show an error dialog.
 */
package com.mivevex.artistapp.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.artistapp.R;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.MerchItem;
import com.mivevex.artistapp.data.User;

import java.util.List;

public class EditMerchActivity extends BaseActivity implements MerchItem.FetchDeetsCallback {
    private MerchItem merchItem;
    private EditMerchFragment editMerchFragment;

    // BaseActivity overrides
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The result defaults to cancelled, so any early exit, including the not-found path below,
        // reports cancellation.
        setResult(Activity.RESULT_CANCELED, intent);

        // A missing extra reads as 0 and then matches only an item whose ID is 0.
        long packageID = intent.getLongExtra("com.mivevex.package_id", 0);

        Band band = User.getLoggedInSelectedBand();
        assert band != null;
        List<MerchItem> items = band.getMerchItems().getItems();
        assert items != null;
        for (MerchItem mi : items) {
            if (mi.getID() == packageID) {
                merchItem = mi;
                break;
            }
        }
        if (merchItem == null) {
            LOG.error("Package with id", packageID, "not found; exiting merch editor");
            finish();
            return;
        }

        setContentView(R.layout.edit_merch_activity);
        setupToolbar(R.id.toolbar, true);

        // editMerchFragment is set only in onAttachFragment, so this relies on the fragment being
        // attached while setContentView inflates the layout.
        editMerchFragment.bindMerchItem(merchItem);

        merchItem.fetchDeets(this);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof EditMerchFragment) {
            editMerchFragment = (EditMerchFragment)fragment;
        }
    }

    // MerchItem.FetchDeetsCallback implementation
    @Override
    public void onFetchDeetsSuccess(final MerchItem.Deets deets) {
        // The fetch can finish after the activity is destroyed; returning keeps it from touching
        // the fragment or building a dialog for a dead window.
        if (isDestroyed()) return;
        editMerchFragment.setDetails(deets);
    }

    @Override
    public void onFetchDeetsError(Throwable e) {
        if (isDestroyed()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_error_title).setMessage(e.getLocalizedMessage());
        builder.create().show();
    }
}
