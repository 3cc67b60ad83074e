package com.mivevex.artistapp.messages;

import com.mivevex.android.shared.BaseFragment2;
import com.mivevex.artistapp.BasePagerFragment;

/** View pager for Messages and Fans. */
public class MessagesTabActivity extends BasePagerFragment {
    @Override
    protected BaseFragment2[] createPages() {
        // A new instance of each fragment is made on every call, Messages first and Fans second.
        return new BaseFragment2[] { new MessagesFragment(), new FansFragment() };
    }
}
