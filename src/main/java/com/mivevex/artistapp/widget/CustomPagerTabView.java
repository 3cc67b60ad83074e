/*
 * Provides a pager tab whose label is primary-text coloured when selected and teal otherwise, plus
 * an alert dot that can be shown or hidden. ButterKnife binds the child views once inflation
 * finishes, and the colour is recomputed then and on every selection change.
 */
package com.mivevex.artistapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mivevex.android.shared.PagerTabs;
import com.mivevex.artistapp.R;

public class CustomPagerTabView extends RelativeLayout implements PagerTabs.TabView {
    @BindView(android.R.id.text1) TextView mTextView;
    @BindView(R.id.alert_dot) ImageView mAlertDot;

    public CustomPagerTabView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come before updateTextColor, which dereferences mTextView.
        ButterKnife.bind(this);

        updateTextColor();
    }

    @Override
    public void setSelected(final boolean selected) {
        super.setSelected(selected);
        updateTextColor();
    }

    private void updateTextColor() {
        mTextView.setTextColor(getResources().getColor(isSelected() ? R.color.primary_text : R.color.shared_bc_teal));
    }

    @Override
    public void setShowAlertDot(final boolean showAlertDot) {
        // The dot uses GONE rather than INVISIBLE, so a hidden dot takes no layout space.
        mAlertDot.setVisibility(showAlertDot ? View.VISIBLE : View.GONE);
    }
}
