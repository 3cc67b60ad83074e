package com.mivevex.artistapp.data;

/**
 * Admin state of this run: the user an admin acts as, 0 for none.
 */
public class Admin {
    private static final Admin sInstance = new Admin();

    private long mImpersonatedUserID;

    public static Admin getInstance() {
        return sInstance;
    }

    public long getImpersonatedUserID() {
        return mImpersonatedUserID;
    }
}
