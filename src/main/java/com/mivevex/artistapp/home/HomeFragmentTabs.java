package com.mivevex.artistapp.home;

import com.mivevex.android.shared.BaseFragment2;
import com.mivevex.artistapp.BasePagerFragment;

public class HomeFragmentTabs extends BasePagerFragment {
    /**
     * Each call creates new page fragments, with the overview listed first.
     */
    @Override protected BaseFragment2[] createPages() {
        return new BaseFragment2[] { new OverviewFragment(), new ActivityFragment() };
    }
}
