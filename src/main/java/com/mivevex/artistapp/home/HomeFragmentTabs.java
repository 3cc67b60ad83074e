/*
 * Supplies the pager with its two pages, an OverviewFragment followed by an ActivityFragment,
 * creating new instances on each createPages call.
 */
package com.mivevex.artistapp.home;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.artistapp.BasePagerFragment;

public class HomeFragmentTabs extends BasePagerFragment {
    @Override protected TabPageFragment[] createPages() {
        return new TabPageFragment[] { new OverviewFragment(), new ActivityFragment() };
    }
}
