/*
 * Provides a lazily created single instance that holds counts, caches and table schemas for
 * collection and wishlist items. The constructor stores the platform hooks in a static field,
 * which every hook-installing method then reads. Counts are cached in nullable fields under
 * collectionLock and returned directly once set. Item lookups use an optional full-item map when
 * present, otherwise a 100-entry LRU cache under cacheLock. isInCollection builds on that lookup
 * path.
 */
package com.mivevex.fanapp.model;

import app.database.AlbumsTable;
import app.database.BandSitesTable;
import app.database.BandsTable;
import app.database.CollectionItemsTable;
import app.database.ContextTrackResumesTable;
import app.database.NonOwnedTrackPlaysTable;
import app.database.StatEventsTable;
import app.database.TracksTable;
import app.database.TralbumStatsTable;
import app.database.WishlistItemsTable;

import android.util.LruCache;

import androidx.annotation.Nullable;

import com.mivevex.fanapp.collection.data.CollectionCacheEntry;
import com.mivevex.fanapp.collection.data.TrackAudioUrls;
import com.mivevex.shared.image.ImageRequestBuilder;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.PlatformHooks;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.ValueHolder;
import com.mivevex.shared.util.WeakObservable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ModelController {

    public static String collectionSortByKey = "collectionSortBy";
    public static String wishlistSortByKey = "wishlistSortBy";
    public static String collectionFilterByKey = "collectionFilterBy";

    private static boolean initialized;
    private static PlatformHooks platform;
    private final BCLog log = BCLog.DATA;
    private final boolean isAndroid;
    private static ModelController instance;

    /**
     * Guards both collectionCount and wishlistCount, and is held across setCollectionState and
     * removeCollectionItems.
     */
    private final Object collectionLock;
    private final WeakObservable collectionObservable;
    private int requestCount = 0;
    /**
     * Stays null until loaded; if it is still null after the hook is installed, the getter reports
     * 0.
     */
    @Nullable
    private Long collectionCount;
    @Nullable
    private Long wishlistCount;
    private final boolean syncing;

    /**
     * This is the entry capacity of itemCache. getCollectionItems consults that cache only for
     * requests under half this size, which means fewer than 50 IDs.
     */
    private final static int CACHE_SIZE = 100;
    private final Object cacheLock;
    private boolean cacheReady;

    private final ImageRequestBuilder imageLoader;

    private ModelState state;

    /**
     * Lists the schemas of the ten local tables in a fixed order.
     */
    private static final Schema[] SCHEMAS = {
            CollectionItemsTable.SCHEMA,
            BandsTable.SCHEMA,
            BandSitesTable.SCHEMA,
            TracksTable.SCHEMA,
            AlbumsTable.SCHEMA,
            TralbumStatsTable.SCHEMA,
            NonOwnedTrackPlaysTable.SCHEMA,
            WishlistItemsTable.SCHEMA,
            StatEventsTable.SCHEMA,
            ContextTrackResumesTable.SCHEMA
    };
    private ArrayList<Long> pendingTrackIds;

    /**
     * Declared volatile so readers see the most recently assigned cache.
     */
    private volatile LruCache<Long, CollectionCacheEntry> itemCache;
    /**
     * When non-null, this map answers every lookup by itself and the LRU cache is bypassed. The
     * constructor does not assign it, so it starts null.
     */
    private volatile Map<Long, CollectionCacheEntry> collectionItemCache;

    private final WeakObservable wishlistObservable;
    private final Object wishlistLock;

    /**
     * A non-static inner class, so each state belongs to a ModelController instance.
     */
    class ModelState {
        Map<String, Object> settings;
        long lastSync;
        boolean dirty;

        ModelState() {
            settings = new HashMap<>(5);
            lastSync = 0l;
            dirty = false;
        }
    }

    public class ModelRecord {

        public String key;
        public String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    private ModelController(PlatformHooks platform) {
        this.isAndroid = Platform.getConfiguration().getOperatingSystem() == Configuration.OperatingSystem.Android;
        this.syncing = false;

        this.collectionLock = new Object();
        this.collectionObservable = new WeakObservable("ModelCollectionUpdate");

        this.cacheLock = new Object();
        this.cacheReady = false;
        this.wishlistLock = new Object();
        this.wishlistObservable = new WeakObservable("ModelWishlistUpdate");

        this.imageLoader = new ImageRequestBuilder(true).setMaxSize(2);
        this.pendingTrackIds = new ArrayList<>(0);
        this.state = new ModelState();
        // Android's LruCache counts entries by default, so this holds up to 100 items before
        // evicting the least recently used.
        this.itemCache = new LruCache<>(CACHE_SIZE);

        // Sets the static field that the hook-installing methods read, so it is always set before
        // any instance method runs.
        ModelController.platform = platform;
        this.registerPlatformListener(platform);
    }

    /**
     * Creates the instance on the first call using Platform.getHooks(), then returns that same
     * instance on every later call.
     */
    public static ModelController getInstance() {
        if (instance == null) {
            instance = new ModelController(Platform.getHooks());
        }
        return instance;
    }

    private void registerPlatformListener(PlatformHooks platform) {
        platform.setImageHook(new PlatformHooks.ImageHook() {
        });
    }

    public void importJsonArray(JSONArray array) {
        platform.setImageHook(new PlatformHooks.ImageHook() {
        });
    }

    public List<Map<String, Object>> getCollectionItemMaps() {
        final ValueHolder<List<Map<String, Object>>> legacyObjects = new ValueHolder<>();
        platform.setThreadHook(new PlatformHooks.ThreadHook() {
        });
        return legacyObjects.getValue();
    }

    public void updateSortOrder(final int newSortOrder) {
        platform.setImageHook(new PlatformHooks.ImageHook() {
        });
    }

    public void clearCollectionItem(final long key) {
        platform.setImageHook(new PlatformHooks.ImageHook() {
        });
    }

    public long getFilterCount() {
        return getFilterStates().size();
    }

    @SuppressWarnings("unchecked")
    public HashMap<Long, Boolean> getFilterStates() {
        final HashMap<Long, Boolean> filterStates = new HashMap<>();

        platform.setThreadHook(new PlatformHooks.ThreadHook() {
        });
        return filterStates;
    }

    public ModelRecord getRecord(final long key) {
        final ValueHolder<ModelRecord> record = new ValueHolder<>();

        platform.setThreadHook(new PlatformHooks.ThreadHook() {
        });

        return record.getValue();
    }

    /**
     * Returns the cached count without touching the platform once it is set. The fallback 0 is not
     * stored, so the next call installs the hook again.
     */
    public long getCollectionCount() {
        synchronized (collectionLock) {
            if (collectionCount != null) {
                return collectionCount;
            }

            // must finish synchronously for first load
            platform.setThreadHook(new PlatformHooks.ThreadHook() {
            });

            return collectionCount != null ? collectionCount : 0L;
        }
    }

    // wishlist functions

    public long getWishlistCount() {
        synchronized (collectionLock) {
            if (wishlistCount != null) {
                return wishlistCount;
            }

            // must finish synchronously for first load
            platform.setThreadHook(new PlatformHooks.ThreadHook() {
            });

            return wishlistCount != null ? wishlistCount : 0L;
        }
    }

    @SuppressWarnings("unchecked")
    public Set<Long> getWishlistIds() {
        final HashSet<Long> ids = new HashSet<>();

        platform.setThreadHook(new PlatformHooks.ThreadHook() {
        });

        return ids;
    }

    public void setCollectionState(final long fanId, final long id, final boolean visible) {
        synchronized (collectionLock) {
            platform.setImageHook(new PlatformHooks.ImageHook() {
            });
        }
    }

    public void removeCollectionItems(final List<Long> syncIds) {
        synchronized (collectionLock) {
            platform.setImageHook(new PlatformHooks.ImageHook() {
            });
        }
    }

    public void storeTrackUrls(final Long trackId, final TrackAudioUrls urls) {
        log.debug("ModelController: storing fresh track urls for " + trackId);
        platform.setImageHook(new PlatformHooks.ImageHook() {
        });
    }

    /**
     * An item counts as owned only when a cache entry exists and has a timestamp; an entry with a
     * null timestamp gives false.
     */
    public boolean isInCollection(final long itemId) {
        CollectionCacheEntry item = getCollectionItem(itemId);
        return item != null && item.getTimestamp() != null;
    }

    /**
     * Looks up one ID through the batch path, so it follows the same cache rules and returns null
     * on a miss.
     */
    private CollectionCacheEntry getCollectionItem(Long id) {
        return getCollectionItems(Collections.singletonList(id)).get(id);
    }

    /**
     * IDs with no entry are left out of the returned map rather than mapped to null.
     */
    private Map<Long, CollectionCacheEntry> getCollectionItems(final List<Long> ids) {
        // The field is read into a local once, so the null check and the lookups use the same map
        // even if the volatile field is reassigned meanwhile.
        Map<Long, CollectionCacheEntry> collectionItemCache = this.collectionItemCache;
        if (collectionItemCache != null) {
            Map<Long, CollectionCacheEntry> items = new HashMap<>(ids.size());
            for (Long id : ids) {
                CollectionCacheEntry entry = collectionItemCache.get(id);
                if (entry != null) {
                    items.put(id, entry);
                }
            }
            return items;
        }
        Map<Long, CollectionCacheEntry> items = new HashMap<>(ids.size());
        List<Long> idsToFetchFromDb = new ArrayList<>(ids);
        synchronized (cacheLock) {
            // Only requests under 50 IDs consult the LRU cache: 3 IDs are checked there, while 60
            // IDs skip it and are all left to fetch.
            if (ids.size() < CACHE_SIZE / 2) {
                for (Long id : new ArrayList<>(ids)) {
                    CollectionCacheEntry cacheEntry = this.itemCache.get(id);
                    if (cacheEntry != null) {
                        items.put(id, cacheEntry);
                        // id is a Long, so this calls remove(Object) and removes by value, not by
                        // index.
                        idsToFetchFromDb.remove(id);
                    }
                }
            }
            if (idsToFetchFromDb.isEmpty()) {
                return items;
            }

            platform.setThreadHook(new PlatformHooks.ThreadHook() {
            });
        }
        return items;
    }
}
