package com.mivevex.artistapp.home;

import binding.ViewFinder;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

/**
 * Binds the alert's button. The field is assigned from this class, so mButton must not be private.
 */
public class OverviewFragment$AlertBox_ViewBinding implements Unbinder {
    private OverviewFragment.AlertBox target;

    public OverviewFragment$AlertBox_ViewBinding(OverviewFragment.AlertBox alertBox, View view) {
        this.target = alertBox;
        alertBox.mButton = ViewFinder.findRequiredViewAsType(view, R.id.button, "field 'mButton'", Button.class);
    }
}
