package com.mivevex.artistapp.data;

import com.mivevex.shared.data.PushNotifications;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The artist app's push types, with every type opted in until the user turns one off.
 */
public class ArtistPushNotifications extends PushNotifications {
    public static final PushType[] TYPES = {
        PushType.MerchSale, PushType.DigitalSale, PushType.NewFollower,
        PushType.NewSubscriber, PushType.NewComment, PushType.LowInventory
    };

    /**
     * The data keys of a push, the push type first; the others are those of ActivityFeed.EventData.
     */
    public static final String[] DATA_KEYS = {
        "notification_type", "band_id", "is_dm", "fan_id", "fan_name", "fan_image_id", "token", "email", "package_id"
    };

    private static ArtistPushNotifications sInstance;

    public static synchronized ArtistPushNotifications getInstance() {
        if (sInstance == null) {
            sInstance = new ArtistPushNotifications();
        }
        return sInstance;
    }

    @Override
    protected Set<PushType> defaultOptInPushTypes() {
        return EnumSet.copyOf(Arrays.asList(TYPES));
    }
}
