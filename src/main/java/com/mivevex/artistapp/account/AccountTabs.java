package com.mivevex.artistapp.account;

import com.mivevex.android.shared.BaseFragment2;
import com.mivevex.artistapp.BasePagerFragment;

/**
 * Pages for account tab
 */
public class AccountTabs extends BasePagerFragment {
    /**
     * Array order sets the page order: account first, then merch.
     */
    @Override
    protected BaseFragment2[] createPages() {
        return new BaseFragment2[]{
            new AccountFragment(),
            new MerchListFragment(),
        };
    }
}
