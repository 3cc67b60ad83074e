/*
 * Supplies the layout and view ids that TabPagerFragment needs, so each pager subclass only adds
 * its pages; RootTabActivity checks for this type when it picks a page.
 */
package com.mivevex.artistapp;

import com.mivevex.android.shared.TabPagerFragment;

public abstract class BasePagerFragment extends TabPagerFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_pager_tabs;
    }

    @Override
    protected int getTabLayoutId() {
        return R.id.tab_layout;
    }

    @Override
    protected int getPagerId() {
        return R.id.pager;
    }

    @Override
    protected int getTabViewLayoutId() {
        return R.layout.pager_tab_custom_view;
    }
}
