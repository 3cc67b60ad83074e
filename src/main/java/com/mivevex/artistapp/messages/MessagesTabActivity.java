/*
 * Supplies the two tab pages of this pager, a MessagesFragment and then a FansFragment, through
 * the createPages hook of BasePagerFragment.
 */
package com.mivevex.artistapp.messages;

import com.mivevex.android.shared.TabPageFragment;
import com.mivevex.artistapp.BasePagerFragment;

/** View pager for Messages and Fans. */
public class MessagesTabActivity extends BasePagerFragment {
    @Override
    protected TabPageFragment[] createPages() {
        return new TabPageFragment[] { new MessagesFragment(), new FansFragment() };
    }
}
