package com.mivevex.artistapp.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of merch item (music formats and other goods), as listed by the server.
 */
public class MerchType {
    private static List<MerchType> sTypes = Collections.emptyList();

    private long mID;
    private String mName;
    private boolean mIsMusic;
    private String mTitleHint;
    private String mDescHint;

    private MerchType() {
    }

    static synchronized void updateTypes(MerchType[] types) {
        if (types != null) {
            List<MerchType> list = new ArrayList<MerchType>(types.length);
            Collections.addAll(list, types);
            sTypes = list;
        }
    }

    /**
     * The known types of the music group or of the other group, in the server's order.
     */
    public static synchronized List<MerchType> getTypes(boolean music) {
        List<MerchType> result = new ArrayList<MerchType>();
        for (MerchType type : sTypes) {
            if (type.mIsMusic == music) {
                result.add(type);
            }
        }
        return result;
    }

    public long getID() {
        return mID;
    }

    public String getName() {
        return mName;
    }

    public boolean isMusic() {
        return mIsMusic;
    }

    public String getTitleHint() {
        return mTitleHint;
    }

    public String getDescHint() {
        return mDescHint;
    }
}
