package com.mivevex.artistapp.widget;

import viewbinding.ViewFinder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

import com.mivevex.artistapp.R;

/**
 * Fills CustomPagerTabView's bound fields from the inflated view.
 */
public class CustomPagerTabView_ViewBinding implements Unbinder {
    private CustomPagerTabView target;

    public CustomPagerTabView_ViewBinding(CustomPagerTabView target, View source) {
        this.target = target;

        // The label is found by the platform text1 ID, not by an app resource ID.
        target.mTextView = ViewFinder.findRequiredViewAsType(source, android.R.id.text1, "field 'mTextView'", TextView.class);
        target.mAlertDot = ViewFinder.findRequiredViewAsType(source, R.id.alert_dot, "field 'mAlertDot'", ImageView.class);
    }
}
