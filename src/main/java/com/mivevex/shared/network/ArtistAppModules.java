/*
 * Lazily builds one set of artist-app network modules, all constructed around the same API object,
 * and hands them out through static getters. Every getter goes through a synchronized lookup that
 * compares the cached set's API with the current API.getInstance(). When that has changed, the
 * whole set is rebuilt, so no module keeps using a replaced API. Callers may therefore get
 * different module objects across calls and should not keep them past an API change.
 */
package com.mivevex.shared.network;

import com.mivevex.shared.network.artistapp.ArtistAppFansModule;
import com.mivevex.shared.network.artistapp.ArtistAppMessagesModule;
import com.mivevex.shared.network.artistapp.ArtistAppProModule;
import com.mivevex.shared.network.artistapp.MerchItemsModule;
import com.mivevex.shared.network.artistapp.MerchOrdersModule;
import com.mivevex.shared.network.artistapp.SettingsModule;
import com.mivevex.shared.network.artistapp.StatsModule;
import com.mivevex.shared.network.artistapp.SyncModule;

public class ArtistAppModules {
    private static ArtistAppModules instance;

    private final API api;

    private final SyncModule syncModule;
    private final StatsModule statsModule;
    private final SettingsModule settingsModule;
    private final MerchItemsModule merchItemsModule;
    private final MerchOrdersModule merchOrdersModule;
    private final ArtistAppFansModule fansModule;
    private final ArtistAppMessagesModule messagesModule;
    private final ArtistAppProModule proModule;

    /**
     * Synchronized so two threads that both see a null or stale instance don't each build a set.
     * The != is an identity check, so any new API object triggers a rebuild, whatever its
     * contents.
     */
    private synchronized static ArtistAppModules getInstance() {
        if (instance == null || instance.api != API.getInstance()) {
            instance = new ArtistAppModules(API.getInstance());
        }

        return instance;
    }

    /**
     * All eight modules share the api passed in, which is also kept so getInstance can detect a
     * stale set.
     */
    private ArtistAppModules(API api) {
        this.api = api;
        this.syncModule = new SyncModule(api);
        this.statsModule = new StatsModule(api);
        this.settingsModule = new SettingsModule(api);
        this.merchItemsModule = new MerchItemsModule(api);
        this.merchOrdersModule = new MerchOrdersModule(api);
        this.fansModule = new ArtistAppFansModule(api);
        this.messagesModule = new ArtistAppMessagesModule(api);
        this.proModule = new ArtistAppProModule(api);
    }

    public static SyncModule getSyncModule() {
        return getInstance().syncModule;
    }

    public static StatsModule getStatsModule() {
        return getInstance().statsModule;
    }

    public static SettingsModule getSettingsModule() {
        return getInstance().settingsModule;
    }

    public static MerchItemsModule getMerchItemsModule() {
        return getInstance().merchItemsModule;
    }

    public static MerchOrdersModule getMerchOrdersModule() {
        return getInstance().merchOrdersModule;
    }

    public static ArtistAppFansModule getFansModule() {
        return getInstance().fansModule;
    }

    public static ArtistAppMessagesModule getMessagesModule() {
        return getInstance().messagesModule;
    }

    public static ArtistAppProModule getProModule() {
        return getInstance().proModule;
    }
}
