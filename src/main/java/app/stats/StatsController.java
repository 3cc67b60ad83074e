package app.stats;

import app.stats.payload.StatsPayload;
import com.mivevex.fanapp.model.ModelController;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.NetworkMonitor;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.mivevex.shared.util.SafeAsyncTask;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 Stats subsystem

 {
   "sync_date": 1345578872, // epoch time in seconds
   "platform": "ios", // OR "android" depending on the device in use
   "platform_version": "5.1.1", // depends on the mobile OS in use ie: iOS, Android
   "device_model": "iPhone 4s", // depends on the device in use ie: iPhone, Galaxy, etc...
   "app_version": "269-1345578872", // build number-build timestamp
   "screen_width": 320, // screen width in points
   "screen_height": 480, // screen height in points
   "screen_density": 2.0,
   "sort_setting": "most_recently_added",
   "cache_setting": "5.0", // cache limit in MB OR "0.5" for "unknown"
   "cache_size": 3145728, // size of all cached files in bytes (appx 3MB)
   "cached_tracks": 2,
   "events": [
     {
       "date": 134592244, // timestamp when event occurred
       "type": "newTrack", // event type
       "reachability": "cell", // internet connection type: none, cell, or wifi
       "track_id": 12345, // API key for a track (nullable)
       "ref_id": 67890, // API key for a reference object (nullable)
       "duration": 100, // value in seconds for duration-driven events (nullable)
       "stream_duration": "50", // value in seconds for triggering expired stream URL request (nullable)
       "play_source": "collection", // where songs are played from: "collection", "stations", "album" (nullable)
       "checkout_method": "track" // what level of purchase: "track" or "album" (nullable)
     },
     // multiple event objects
   ]
 }
*/

public class StatsController implements Observer {

    private static StatsController instance;
    private static final BCLog log = BCLog.GENERAL;

    /**
     * Base send delay in milliseconds: 10000 in development, 60000 otherwise. With no active
     * session, scheduleSend uses ten times this, e.g. 600000 ms in production.
     */
    private static final int sendDelay = (Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT) ? 10000 : 60000;

    private volatile TimerTask sendTask;

    private AtomicLong sessionStart = new AtomicLong(-1);
    private final Object sendLock = new Object();
    private final Timer timer = new Timer();

    private final StatsPayload.PayloadBuilder payloadBuilder;

    private NetworkMonitor connectivity;

    private StatsController() {
        // Development builds discard stored stats at startup. Other builds only trim history to
        // 2000 events.
        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT) {
            log.warn("StatsController: deleting old stats on startup (dev)");
            deleteEventsUpTo(-1);
        } else {
            trimHistory(2000);
        }

        // Device fields are set once here. The per-send fields are written into this same builder
        // before every send.
        payloadBuilder = new StatsPayload.PayloadBuilder().setDeviceInfo(Platform.getConfiguration().getDeviceInfo());

        connectivity = Platform.getNetworkMonitor();
        // Registers for both network and session notifications; update() tells them apart by the
        // argument's type.
        connectivity.addListener(this);
        Platform.getConfiguration().addSessionObserver(this);
    }

    /**
     * Created on first call. Construction trims or clears stored events and registers listeners,
     * so the first call has side effects.
     */
    public static StatsController getInstance() {
        if (instance == null) {
            instance = new StatsController();
        }
        return instance;
    }

    /**
     * Record a stat with no value
     *
     * @param type_ name for the stat
     */
    public void recordEvent(String type_) {
        // A null event type is dropped without recording anything.
        if (type_ == null) {
            return;
        }
        log.debug("StatsController.recordEvent:", type_);
        recordEventInner(null, null, null, null, null, null, type_);
    }

    /**
     * Record a duration-based stat
     *
     * @param type_ name for the stat
     * @param duration_ duration in seconds
     */
    public void recordDuration(String type_, float duration_) {
        log.debug("StatsController.recordDuration:", type_, ":", duration_, "secs");
        recordEventInner(null, null, duration_, null, null, null, type_);
    }

    private void startSession() {
        // A start while a session is open is recorded as session_dupe_start, and the new start
        // time replaces the old one.
        if (sessionStart.get() != -1) {
            log.debug("StatsController: Duplicate session start event, old start time was", sessionStart.get());
            recordEvent("session_dupe_start");
        }

        log.debug("StatsController: session start");
        // Set the session time before recording an event so the duration can be computed
        sessionStart.set(System.currentTimeMillis());
        recordEvent("session_start");
        Platform.getConfiguration().setLoggingEnabled(true);
    }

    private void endSession() {
        log.debug("StatsContoller: sessionEndInner");

        // slight hack to unset the session time immediately after computing the duration
        long wasSession = sessionStart.getAndSet(-1);
        if (wasSession != -1) {
            // Elapsed milliseconds become float seconds, e.g. 90500 ms gives 90.5.
            recordDuration("session_duration", (System.currentTimeMillis() - wasSession) / 1000f);
        } else {
            log.warn("Session ended with no start time");
            recordEvent("session_empty_end");
        }

        // With an expired token, the events stay stored and go out with a later send.
        if (Login.getInstance().needsRefresh()) {
            log.info("StatsController: Not sending stats on session_end because access token is expired");
        } else {
            // true gives a zero-delay send for the events gathered during the session.
            sendStats(true);
        }
    }

    @Override
    public void update(Observable observable, Object event) {
        if (event instanceof NetworkMonitor.NetworkState) {
            log.debug("StatsController.update network event:", ((NetworkMonitor.NetworkState)event).getValue());
            // Any network event seen while connected triggers a delayed send.
            if (connectivity.isConnected()) {
                sendStats(false);
            }
        } else if (event instanceof Configuration.BaseConfig) {
            // CustomConfig starts a session and DefaultConfig ends it. Other BaseConfig types are
            // ignored.
            if (event instanceof Configuration.CustomConfig) {
                startSession();
            } else if (event instanceof Configuration.DefaultConfig) {
                endSession();
            }
        } else {
            log.warn("StatsController.update - unrecognized event:", observable, event);
        }
    }

    /**
     * Records one event off the calling thread. It stores the event through ModelController, then
     * asks for a delayed send. org.json removes a key that is put with a null value, so nullable
     * fields left null are absent from the stored event.
     */
    private void recordEventInner(
        final Long     trackId_,        final Long     refId_,
        final Float    duration_,       final Float    streamDuration_,
        final String   playSource_,     final String   checkoutMethod_,
        final String   eventType) {

        (new SafeAsyncTask<Void>() {
            protected Void buildEvent() {
                // Event date is in epoch seconds, matching sync_date.
                long eventTime = System.currentTimeMillis() / 1000;
                String connState = connectivity.getNetworkState().getValue();

                // build an in-memory JSON array for the new event
                JSONArray jsonEvents = new JSONArray();
                try {
                    JSONObject jsonEvent = new JSONObject();
                    jsonEvent.put("date",              eventTime);
                    jsonEvent.put("type",              eventType);
                    jsonEvent.put("reachability",      connState);
                    jsonEvent.put("track_id",          trackId_);
                    jsonEvent.put("ref_id",            refId_);
                    jsonEvent.put("duration",          duration_);
                    jsonEvent.put("stream_duration",   streamDuration_);
                    jsonEvent.put("play_source",       playSource_);
                    jsonEvent.put("checkout_method",   checkoutMethod_);
                    jsonEvents.put(jsonEvent);

                    ModelController.getInstance().importJsonArray(jsonEvents);
                } catch (JSONException exception) {
                    log.warnThrowable(exception, "StatsController: problem creating events JSON, dropping event:", eventType);
                    // An event that fails to build is dropped and not retried, and no send is
                    // triggered for it.
                    return null;
                }

                // log what was recorded for debugging client-side
                if (duration_ != null) {
                    log.debug("StatsController: Recording duration", duration_, "for event:", eventType);
                } else if (trackId_ != null) {
                    log.debug("StatsController: Recording track:", trackId_, ", ref_id:", refId_, ", for event:", eventType);
                } else {
                    log.debug("StatsController: Recording event:", eventType);
                }

                // attempt to send cached events when this new one gets recorded
                sendStats(false);

                return null;
            }

            @Override
            protected Void doInBackground() {
                return buildEvent();
            }

            @Override
            protected void onPostExecute(Void ig_) {
                reportError(ig_);
            }

            protected void reportError(Void ig_) {
                // Only logs. The event is not recorded again after a failure.
                if (mThrowable != null) {
                    log.warn("StatsController: recordEventInner error", mThrowable, "for event:", eventType);
                }
            }
        }).execute(null, null);
    }

    public void sendStats(boolean immediate_) {
        // While offline, nothing is sent and stored history is trimmed to 1000 events instead.
        if (!connectivity.isConnected()) {
            log.debug("StatsController: sendStats called while offline, ignoring (and trimming stats history)");
            // Offline, put the wheel down, home free and sneak away
            // but while brake-jacked, spend some of this idle time cleaning up the DB
            trimHistory(1000);
            return;
        }

        // Quick check without the lock. scheduleSend checks again under sendLock, so at most one
        // send task is pending.
        if (sendTask != null) {
            log.debug("StatsController: sendStats called while send task is pending, ignoring");
            return;
        }

        scheduleSend(immediate_);
    }

    private void scheduleSend(boolean immediate_) {
        synchronized (sendLock) {
            if (sendTask != null) {
                log.debug("StatsController: sendStatsInner called but there's an existing call, bailing");
                return;
            }

            sendTask = new TimerTask() {

                @Override
                public void run() {
                    // A task that is no longer the current sendTask stops without sending.
                    if (this != sendTask) {
                        log.warn("StatsController currentSendTask: task mismatch running send task, bailing");
                        sendTask = null;
                        return;
                    }

                    // while we are preparing to send, do some pre-work to cleanup the database
                    trimHistory(2000);
                    List<Map<String, Object>> jsonEvents = ModelController.getInstance().getCollectionItemMaps();

                    // do not send an empty payload
                    if (jsonEvents == null || jsonEvents.size() == 0) {
                        log.debug("StatsController currentSendTask: no events to send, bailing");
                        sendTask = null;
                        return;
                    }

                    long lastEventId;
                    try {
                        // The id of the last map is taken before sending, so events recorded
                        // during the request are kept for later. The delete below relies on the
                        // list being in ascending id order.
                        lastEventId = (Long)jsonEvents.get(jsonEvents.size() - 1).get("id");
                        log.debug("StatsController currentSendTask: found last event id", lastEventId);
                    } catch (RuntimeException e) {
                        log.warnThrowable(e, "StatsController currentSendTask: problem determining last event ID");
                        sendTask = null;
                        return;
                    }

                    // create a request payload with the JSON array (need to add request-specific fields)
                    try {
                        ModelController modelController = ModelController.getInstance();
                        // Sort, cache setting and cache size are fixed values. The header format
                        // uses "0.5" for an unknown cache limit.
                        payloadBuilder.setSyncDate(System.currentTimeMillis() / 1000)
                            .setSortSetting("alphabetical")
                            .setCacheSetting("0.5")
                            .setCacheSize(0L)
                            .setCachedTracks(modelController.getFilterCount())
                            .setEvents(jsonEvents);

                        // send the request
                        GsonRequest<ErrorResponse> request = RecordStatsApi.getInstance().recordStats(payloadBuilder.build());

                        try {
                            // Blocks the timer thread until the server answers or the call throws.
                            ErrorResponse response = request.call();
                            if (sendTask != this) {
                                log.debug("recordStats: currentSendTask: successfully sent, but currentSendTask reference has unexpectedly changed. Investigate.");
                            } else {
                                log.debug("recordStats: successfully sent events through id:", lastEventId, "response:", response);
                            }

                            // delete sent events up to the last ID we discovered before the send
                            deleteEventsUpTo(lastEventId);

                            // Cleared before sendStats, because sendStats ignores calls while a
                            // task is pending.
                            sendTask = null;

                            // send async if we still have cached events
                            sendStats(false);
                        } catch (Exception e) {
                            log.error("recordStats failed with", e);

                            // Clearing the task lets a later network or record event schedule a
                            // new send.
                            sendTask = null;
                        }
                    } catch (RuntimeException e) {
                        log.warnThrowable(e, "StatsController currentSendTask: runtime problem sending events JSON");
                        sendTask = null;
                        return;
                    }
                }
            };

            // calculate how long to delay before sending, shorter delay for sendStats(true) calls
            long delay = immediate_ ? 0 : ((sessionStart.get() > 0) ? sendDelay : sendDelay * 10);
            log.info("StatsController sending in:", delay, "milliseconds");

            // java.util.Timer runs all its tasks on one background thread, so sends never overlap
            // each other.
            timer.schedule(sendTask, delay);
        }
    }

    /**
     * Manage historical events in the datastore
     * @param maxNumber_ the largest number of historical events we want to store before deleting the oldest
     */
    private void trimHistory(int maxNumber_) {
        // Keeps at most maxNumber_ stored events, deleting the oldest first.
        ModelController.getInstance().updateSortOrder(maxNumber_);
    }

    private void deleteEventsUpTo(long id_) {
        ModelController.getInstance().clearCollectionItem(id_);
    }

}
