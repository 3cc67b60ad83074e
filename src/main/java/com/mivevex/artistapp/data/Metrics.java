/*
 * Collects usage events in one static list, and every access to it holds that list's lock. record
 * only appends. When there are events and a logged-in Login, flush copies them into a batch,
 * empties the list and sends the batch on AsyncTask's executor. A failed send puts the batch back
 * at the front, ahead of events recorded in the meantime, so the next flush keeps their order.
 */
package com.mivevex.artistapp.data;

import android.os.AsyncTask;

import com.mivevex.shared.network.ArtistAppModules;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.util.BCLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Usage events recorded by the screens, held until flush sends them with stat_record.
 */
public class Metrics {
    private static final BCLog log = BCLog.DATA;
    /**
     * Serves as both the queue and the lock for it, including the re-queue in the background task.
     */
    private static final List<EventType> sPending = new ArrayList<EventType>();

    public enum EventType {
        ACCOUNT_PRO_TAP_ANDROID, ACCOUNT_PUSH_NOTIFICATIONS_TAP, ACCOUNT_VIEW,
        FAN_LIST_FAN_TAP, FAN_LIST_VIEW, FAN_OPEN_IN_FANAPP,
        LABEL_ARTIST_FILTER_TAP, LABEL_ARTIST_FILTER_VIEW,
        MERCH_LIST_SEARCH, MERCH_LIST_VIEW_EMPTY, MERCH_LIST_VIEW_NOT_EMPTY, MERCH_LIST_WHY_MERCH_TAP,
        MESSAGES_EMPTY_TAP, MESSAGES_EMPTY_VIEW, MESSAGES_VIEW,
        MESSAGE_COMPOSE_ABANDON, MESSAGE_COMPOSE_START, MESSAGE_COMPOSE_VIEW, MESSAGE_FILTER_VIEW, MESSAGE_FILTER_VIEW_NON_PRO,
        NONZERO_SALES_STATS_VIEW, ORDERS_NO_MERCH_VIEW, ORDERS_VIEW, ORDERS_VIEW_HAS_SALES, ORDERS_WHY_MERCH_TAP,
        OVERVIEW_MERCH_NEEDS_IMAGE_TAP, OVERVIEW_MERCH_NEEDS_IMAGE_VISIBLE, OVERVIEW_MESSAGE_TAP, OVERVIEW_PLAYS_TAP, OVERVIEW_SALES_TAP,
        PLAY_STATS_EXPAND_TRALBUM, PLAY_STATS_TIME_SLICE_TAP, PLAY_STATS_VIEW,
        PRO_UPGRADE_COMPLETE_ANDROID, PRO_UPGRADE_START_ANDROID, PRO_UPSELL_VIEW_ANDROID,
        SALES_STATS_EXPAND_ITEM, SALES_STATS_TIME_SLICE_TAP,
        STATS_TOOLTIP_VIEW, STATS_VIEW, STATS_VIEW_HAS_SALES, SUPPORTER_PLAY_STATS_VIEW, VISITOR_PLAY_STATS_VIEW
    }

    public static void record(EventType type) {
        synchronized (sPending) {
            sPending.add(type);
        }
    }

    /**
     * Sends the pending events while logged in; events that fail to send stay pending.
     */
    public static void flush() {
        final List<EventType> events;
        synchronized (sPending) {
            Login login = Login.getInstance();
            if (sPending.isEmpty() || login == null || !login.isLoggedIn()) {
                return;
            }
            // Copying and clearing under one lock means events recorded during the send go into
            // the next batch and no event is sent twice.
            events = new ArrayList<EventType>(sPending);
            sPending.clear();
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the calling thread; any exception, not only a network failure,
                    // leads to the re-queue below.
                    ArtistAppModules.getSyncModule().statRecord(events).call();
                } catch (Exception e) {
                    log.warn("Failed to send metrics:", e);
                    synchronized (sPending) {
                        sPending.addAll(0, events);
                    }
                }
            }
        });
    }
}
