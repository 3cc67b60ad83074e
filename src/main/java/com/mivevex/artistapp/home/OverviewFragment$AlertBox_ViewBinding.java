/*
 * Looks up the alert box's button by id inside the given view and assigns it to the box's mButton
 * field. unbind clears that field again and works only once, since a second call throws
 * IllegalStateException.
 */
package com.mivevex.artistapp.home;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class OverviewFragment$AlertBox_ViewBinding implements Unbinder {
    private OverviewFragment.AlertBox target;

    public OverviewFragment$AlertBox_ViewBinding(OverviewFragment.AlertBox alertBox, View view) {
        this.target = alertBox;
        alertBox.mButton = Utils.findRequiredViewAsType(view, R.id.button, "field 'mButton'", Button.class);
    }

    @Override
    public void unbind() {
        OverviewFragment.AlertBox target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mButton = null;
    }
}
