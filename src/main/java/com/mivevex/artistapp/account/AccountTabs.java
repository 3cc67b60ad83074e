/*
 * Supplies the two pages of the account tab pager in a fixed order: the account page first, then
 * the merch list.
 */
package com.mivevex.artistapp.account;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.artistapp.BasePagerFragment;

/**
 * Pages for account tab
 */
public class AccountTabs extends BasePagerFragment {
    @Override
    protected TabPageFragment[] createPages() {
        return new TabPageFragment[]{
            new AccountFragment(),
            new MerchListFragment(),
        };
    }
}
