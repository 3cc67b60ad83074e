/*
 * Binds and releases the two child views of CustomPagerTabView for ButterKnife. The constructor
 * looks each view up by ID and assigns it to the target's fields, failing if a view is absent or
 * of another type. unbind clears both fields and drops the target.
 */
package com.mivevex.artistapp.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.artistapp.R;

public class CustomPagerTabView_ViewBinding implements Unbinder {
    private CustomPagerTabView target;

    public CustomPagerTabView_ViewBinding(CustomPagerTabView target, View source) {
        this.target = target;

        target.mTextView = Utils.findRequiredViewAsType(source, android.R.id.text1, "field 'mTextView'", TextView.class);
        target.mAlertDot = Utils.findRequiredViewAsType(source, R.id.alert_dot, "field 'mAlertDot'", ImageView.class);
    }

    @Override
    public void unbind() {
        CustomPagerTabView target = this.target;
        // A second unbind fails here because the first one already set the target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTextView = null;
        target.mAlertDot = null;
    }
}
