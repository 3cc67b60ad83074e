/*
 * Assembles the parameter map for one tracking event. Builder starts from device and app
 * properties read from Platform. Callers can then add accessibility properties or switch app_type.
 * build wraps the properties in one click event with a timestamp and places it in an outer map
 * with a send time and a one-element events array. TrackerRequestData only holds that finished
 * map.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TrackerRequestData {

    /**
     * Set only through Builder.build; getParams returns this map itself, not a copy.
     */
    private final Map<String,Object> mParams;

    private TrackerRequestData(final Map<String,Object> params) {
        mParams = params;
    }

    public Map<String,Object> getParams() {
        return mParams;
    }

    public static class Builder {

        /**
         * Filled when the Builder is created, so the device values are the ones Platform reports
         * at that moment.
         */
        private final Map<String,Object> mProps = baseProperties();

        private HashMap<String, Object> baseProperties() {
            HashMap<String, Object> props = new HashMap<>(10);
            final Configuration.DeviceInfo deviceInfo = Platform.getConfiguration().getDeviceInfo();
            // Joins the two deviceInfo fields with a hyphen. Locale.US keeps the formatting
            // independent of the device locale.
            props.put("app_version", String.format(Locale.US, "%s-%s", deviceInfo.versionName, deviceInfo.versionCode));
            props.put("platform_version", deviceInfo.osRelease);
            props.put("device_model", deviceInfo.deviceModel);
            // Defaults to fan; isFanapp(false) overwrites it with artist.
            props.put("app_type", "fan");
            props.put("platform", Platform.getConfiguration().getOperatingSystem().getPlatformName());

            // A nested map, so screen is sent as one object holding width, height and density
            // rather than as flat keys.
            final Map<String, Object> screen = new HashMap<>(3);
            screen.put("width", deviceInfo.screenWidth);
            screen.put("height", deviceInfo.screenHeight);
            screen.put("density", deviceInfo.screenDensity);
            props.put("screen", screen);

            return props;
        }

        /**
         *  {
         *     "app_version": "...",
         *     "platform_version": "...",
         *     "device_model": "...",
         *     "screen": {
         *         "width": 480,
         *         "height": 800,
         *         "density": 1.5
         *     },
         *     "app_event_type": "app_accessibility_event",
         *     "android_font_scale": 1.2,
         *     "android_accessibility_enabled": true,
         *     "android_explore_by_touch_enabled": true
         * }
         *
         * @param fontScale The relative scale of the user's font preference. 1.0 means default.
         * @param enabled Is accessibility enabled?
         * @param exploreByTouchEnabled Is explore-by-touch enabled?
         */
        public Builder androidAccessibilityProps(final float fontScale, final boolean enabled, final boolean exploreByTouchEnabled) {
            mProps.put("app_event_type", "app_accessibility_event");
            mProps.put("android_font_scale", fontScale);
            mProps.put("android_accessibility_enabled", enabled);
            mProps.put("android_explore_by_touch_enabled", exploreByTouchEnabled);
            return this;
        }

        /**
         * Set "app_type" to "artist" instead of "fan" if not in fanapp mode.
         */
        public Builder isFanapp(final boolean isFanapp) {
            // Only false changes anything, so a later isFanapp(true) does not undo an earlier
            // isFanapp(false).
            if (!isFanapp) {
                mProps.put("app_type", "artist");
            }
            return this;
        }

        public TrackerRequestData build() {
            // The event holds mProps itself, not a copy, so Builder calls made after build also
            // change the built event's properties.
            final Map<String,Object> event = new HashMap<>(3);
            event.put("type", "click");
            // Seconds by integer division: 1,000,999 ms becomes 1,000. send_time below is read in
            // a separate call, so the two values can differ by one second.
            event.put("timestamp", System.currentTimeMillis() / 1000L);
            event.put("properties", mProps);

            // Raw Map array with a single event; Java cannot create a generic array directly, so
            // this is an unchecked assignment.
            final Map<String,Object>[] events = new Map[] {event};

            final Map<String,Object> params = new HashMap<>(2);
            params.put("send_time", System.currentTimeMillis() / 1000L);
            params.put("events", events);

            return new TrackerRequestData(params);
        }
    }
}
