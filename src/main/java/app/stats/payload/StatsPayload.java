package app.stats.payload;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generator for data to be sent with a stats payload
 */
public class StatsPayload {

    /**
     * The map is not copied. build() hands over the builder's own map, so later setter calls on
     * that builder change payloads already built.
     */
    private final Map<String, Object> values;

    /**
     * Instantiate a new StatsPayload with data; do so via StatsPayload.PayloadBuilder.build()
     * @param values_ request data in a map
     */
    private StatsPayload(Map<String, Object> values_) {
        values = values_;
    }

    /**
     * Get internal data values
     * @return collection of data for the request
     */
    public Map<String, Object> getValues() {
        return values;
    }


    /**
     * Builder for StatsPayload, implementation of the Builder pattern
     */
    public static class PayloadBuilder {

        private final Map<String, Object> values;

        public PayloadBuilder() {
            // The setters fill 13 keys in total.
            values = new HashMap<String, Object>(13);
            // Platform is set in the constructor so every payload carries it.
            setPlatform(Platform.getConfiguration().getOperatingSystem().getPlatformName());
        }

        /**
         * Specify time of sync, in UTC represented in seconds from 1970
         * @param syncDate_ unix time in seconds representing when the events were sent
         * @return self, for builder chaining
         */
        public PayloadBuilder setSyncDate(long syncDate_) {
            values.put("sync_date", syncDate_);
            return this;
        }

        /**
         * Specify the platform name
         * @param platform_ platform name
         * @return self, for builder chaining
         */
        public PayloadBuilder setPlatform(String platform_) {
            values.put("platform", platform_);
            return this;
        }

        /**
         * Specify device fields sourced from Configuration.DeviceInfo
         * @param deviceInfo_ DeviceInfo instance
         * @return self for builder chaining
         */
        public PayloadBuilder setDeviceInfo(Configuration.DeviceInfo deviceInfo_) {
            values.put("platform_version", deviceInfo_.osRelease);
            values.put("device_model",     deviceInfo_.deviceModel);
            // Joins the two values with a dash, e.g. 269 and 1345578872 give "269-1345578872".
            // Locale.US keeps the formatting independent of the device locale.
            values.put("app_version",      String.format(Locale.US, "%s-%s", deviceInfo_.versionName, deviceInfo_.versionCode));
            values.put("screen_width",     deviceInfo_.screenWidth);
            values.put("screen_height",    deviceInfo_.screenHeight);
            values.put("screen_density",   deviceInfo_.screenDensity);
            return this;
        }

        /**
         * Specify active app sorting within collection
         * @param sortSetting_ String mapping to sort key
         * @return self, for builder chaining
         */
        public PayloadBuilder setSortSetting(String sortSetting_) {
            values.put("sort_setting", sortSetting_);
            return this;
        }

        /**
         * Specify limit for offline file cache, in MB
         * @param cacheSetting_ cache limit in MB
         * @return self, for builder chaining
         */
        public PayloadBuilder setCacheSetting(String cacheSetting_) {
            values.put("cache_setting", cacheSetting_);
            return this;
        }

        /**
         * Specify size of offline file cache, in bytes
         * @param cacheSize_ size of sum of all cached files, in bytes
         * @return self, for builder chaining
         */
        public PayloadBuilder setCacheSize(long cacheSize_) {
            values.put("cache_size", cacheSize_);
            return this;
        }

        /**
         * Specify number of cached track files
         * @param cachedTracks_ number of cached track files
         * @return self, for builder chaining
         */
        public PayloadBuilder setCachedTracks(long cachedTracks_) {
            values.put("cached_tracks", cachedTracks_);
            return this;
        }

        /**
         * Provide Collection of events to send
         * @param events_ mapped events
         * @return self, for builder chaining
         */
        public PayloadBuilder setEvents(List events_) {
            // The list is stored as given. Each element is serialized as it stands, so its maps
            // decide the event fields sent.
            values.put("events", events_);
            return this;
        }

        /**
         * Generate a StatsPayload instance from internal data
         * @return Request-compliant stats container
         */
        public StatsPayload build() { return new StatsPayload(values); }
    }

}
