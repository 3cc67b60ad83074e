/*
 * Screen that shows the pro checkout layout and sets up its toolbar, after setContentView, so
 * ButterKnife and setupToolbar find R.id.toolbar.
 */
package com.mivevex.artistapp.pro;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.mivevex.android.shared.BaseActivity;
import com.mivevex.artistapp.R;

/**
 * Activity class for pro subscription checkout.
 */
public class ProCheckoutActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pro_checkout);
        ButterKnife.bind(this);
        setupToolbar(R.id.toolbar, true);
    }
}
