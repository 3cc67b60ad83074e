/*
 * Builds unsent GsonRequest objects for the artist-app endpoints, all on the one versioned prefix
 * from makePath. Each public method asks the API for a JSON request typed to its response class.
 * Where the call has inputs, it attaches a private parameter object as the Gson body. Every method
 * except status also marks the request as needing login. The caller decides when to send the
 * returned request. SyncResponse is the shared result of the sync, band-list and activity-feed
 * calls, and any field the server leaves out stays null.
 */
package com.mivevex.shared.network.artistapp;

import com.mivevex.artistapp.data.ActivityFeed;
import com.mivevex.artistapp.data.Band;
import com.mivevex.artistapp.data.BandFans;
import com.mivevex.artistapp.data.BandMessages;
import com.mivevex.artistapp.data.Graphs;
import com.mivevex.artistapp.data.Metrics;
import com.mivevex.artistapp.data.ServerInfo;
import com.mivevex.artistapp.data.User;
import com.mivevex.shared.data.PushNotifications;
import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SyncModule
{
    /**
     * Builds every request in this module; set once in the constructor and never replaced.
     */
    private final API mAPI;

    public SyncModule(final API api)
    {
        mAPI = api;
    }

    public GsonRequest<StatusResponse> status()
    {
        // Unlike the other calls, status attaches no body and never calls setRequiresLogin, so it
        // keeps whatever default createJsonRequest gives.
        return mAPI.createJsonRequest(makePath("status"), TypeToken.get(StatusResponse.class));
    }

    /**
     * An impersonateAs of 0 means no impersonation (see LoginSyncParams). push must be non-null
     * with a non-null opts set, because RegisterPushParams reads both here, while the request is
     * being built.
     */
    public GsonRequest<SyncResponse> loginSync(final long impersonateAs, final Date statsEndDate, final PushParams push, final boolean firstTime)
    {
        final GsonRequest<SyncResponse> request = mAPI.createJsonRequest(makePath("login_sync"), TypeToken.get(SyncResponse.class));
        request.setGsonBody(new LoginSyncParams(impersonateAs, statsEndDate, push, firstTime));
        request.setRequiresLogin(true);
        return request;
    }

    /**
     * Sends the same push registration as loginSync but for one band chosen by numeric id;
     * adminBandSync below chooses the band by subdomain instead.
     */
    public GsonRequest<SyncResponse> bandSync(final long bandID, final Date statsEndDate, final PushParams push)
    {
        final GsonRequest<SyncResponse> request = mAPI.createJsonRequest(makePath("band_sync"), TypeToken.get(SyncResponse.class));
        request.setGsonBody(new BandSyncParams(bandID, statsEndDate, push));
        request.setRequiresLogin(true);
        return request;
    }

    public GsonRequest<SyncResponse> adminBandSync(final String bandSubdomain, final Date statsEndDate, final PushParams push)
    {
        final GsonRequest<SyncResponse> request = mAPI.createJsonRequest(makePath("admin_band_sync"), TypeToken.get(SyncResponse.class));
        request.setGsonBody(new AdminBandInfoParams(bandSubdomain, statsEndDate, push));
        request.setRequiresLogin(true);
        return request;
    }

    public GsonRequest<SyncResponse> listBands()
    {
        // No body is attached, so the request carries only the login that setRequiresLogin asks
        // for.
        final GsonRequest<SyncResponse> request = mAPI.createJsonRequest(makePath("list_bands"), TypeToken.get(SyncResponse.class));
        request.setRequiresLogin(true);
        return request;
    }

    public GsonRequest<SyncResponse> activityFeed(final long bandID, final long beforeID)
    {
        final GsonRequest<SyncResponse> request = mAPI.createJsonRequest(makePath("activity_feed"), TypeToken.get(SyncResponse.class));
        // ActivityFeedParams reads the device locales now, when the request is built, not when it
        // is sent.
        request.setGsonBody(new ActivityFeedParams(bandID, beforeID));
        request.setRequiresLogin(true);
        return request;
    }

    /**
     * Unlike the push block in the sync calls, this sends each entry of opts with its own true or
     * false, so a type can be switched off explicitly; a type missing from opts is not sent at
     * all.
     */
    public GsonRequest<ErrorResponse> setPushOpts(final String token, final Map<PushNotifications.PushType, Boolean> opts)
    {
        // Enum keys are replaced by each PushType's key string so the body has plain string keys;
        // a map of three types gives three string keys with the same Boolean values.
        final Map<String, Boolean> strOpts = new HashMap<>(opts.size());
        for (final Map.Entry<PushNotifications.PushType, Boolean> entry : opts.entrySet()) {
            strOpts.put(entry.getKey().key, entry.getValue());
        }
        final GsonRequest<ErrorResponse> request = mAPI.createJsonRequest(makePath("set_push_opts"), TypeToken.get(ErrorResponse.class));
        request.setGsonBody(new SetPushOptsParams(token, strOpts));
        request.setRequiresLogin(true);
        return request;
    }

    public GsonRequest<ErrorResponse> resendPushNotification(final long bandId, final PushNotifications.PushType pushType)
    {
        final GsonRequest<ErrorResponse> request = mAPI.createJsonRequest(makePath("resend_push_notification"), TypeToken.get(ErrorResponse.class));
        // Here the PushType enum itself goes to Gson, not its key string as in setPushOpts.
        request.setGsonBody(new ResendPushParams(bandId, pushType));
        request.setRequiresLogin(true);
        return request;
    }

    /**
     * The list is stored by reference in StatRecordParams, so changes made to it before the body
     * is serialized show up in what is sent.
     */
    public GsonRequest<ErrorResponse> statRecord(List<Metrics.EventType> eventTypes)
    {
        final GsonRequest<ErrorResponse> request = mAPI.createJsonRequest(makePath("stat_record"), TypeToken.get(ErrorResponse.class));
        request.setGsonBody(new StatRecordParams(eventTypes));
        request.setRequiresLogin(true);
        return request;
    }

    /**
     * Example: makePath("band_sync") gives "api/artistapp/2/band_sync". LoginModule.forgotPassword
     * hard-codes the same prefix.
     */
    private String makePath(final String action)
    {
        return "api/artistapp/2/" + action;
    }

    public static class StatusResponse extends ErrorResponse
    {
        public ServerInfo serverInfo = null;
    }

    /**
     * Shared result for login_sync, band_sync, admin_band_sync, list_bands and activity_feed. Each
     * call fills only some of these fields and the rest stay null, so readers must null-check each
     * field they use.
     */
    public static class SyncResponse extends ErrorResponse
    {
        public ServerInfo serverInfo = null;

        public User user = null;
        public List<Band> bands = null;
        public Band band = null;
        public Graphs.GsonSerialization graphs = null;
        public MerchItemsModule.MerchItemsResponse merch = null;
        public MerchOrdersModule.MerchOrdersResponse unshippedOrders = null;
        public BandFans.Overview fans = null;
        public ActivityFeed.SyncActivityFeed activityFeed = null;
        public BandMessages.SyncMessages messages = null;
    }

    /**
     * Push state supplied by the caller. RegisterPushParams reads it when a sync request is built,
     * so later changes to opts or token do not reach that request.
     */
    public static class PushParams
    {
        public boolean isAuthorized;
        public Set<PushNotifications.PushType> opts;
        public String token;

        public PushParams(final boolean isAuthorized, final Set<PushNotifications.PushType> opts, final String token)
        {
            this.isAuthorized = isAuthorized;
            this.opts = opts;
            this.token = token;
        }
    }

    /**
     * Body of login_sync. Gson serializes these private fields, so renaming them can change the
     * JSON field names.
     */
    private static class LoginSyncParams
    {
        private final Date mStatsEndDate;
        private final Long mImpersonateUserID;
        private final RegisterPushParams mPushNotifications;
        private final boolean mFirstTime;

        private LoginSyncParams(final long impersonateUserID, final Date endDate, final PushParams push, final boolean firstTime)
        {
            mStatsEndDate = endDate;
            // 0 is the no-impersonation value and becomes null, which is why the field is a boxed
            // Long; any other id, negatives included, is kept as is.
            mImpersonateUserID = impersonateUserID == 0 ? null : impersonateUserID;
            mPushNotifications = new RegisterPushParams(push);
            mFirstTime = firstTime;
        }
    }

    private static class BandSyncParams
    {
        private final long mBandID;
        private final Date mStatsEndDate;
        private final RegisterPushParams mPushNotifications;

        private BandSyncParams(final long bandID, final Date endDate, final PushParams push)
        {
            mBandID = bandID;
            mStatsEndDate = endDate;
            mPushNotifications = new RegisterPushParams(push);
        }
    }

    private static class AdminBandInfoParams
    {
        private final String mSubdomain;
        private final Date mStatsEndDate;
        private final RegisterPushParams mPushNotifications;

        private AdminBandInfoParams(final String bandSubdomain, final Date endDate, final PushParams push)
        {
            mSubdomain = bandSubdomain;
            mStatsEndDate = endDate;
            mPushNotifications = new RegisterPushParams(push);
        }
    }

    private static class ActivityFeedParams
    {
        private final long mBandID;
        private final long mBeforeID;
        private final String[] mLocales;

        private ActivityFeedParams(final long bandID, final long beforeID)
        {
            mBandID = bandID;
            mBeforeID = beforeID;
            // Read from the platform localizer when these params are constructed.
            mLocales = Platform.getLocalizer().getLocales();
        }
    }

    /**
     * Push registration block shared by the three sync bodies. Besides the caller's token, options
     * and authorization flag, it adds the platform name, the app version code and the locales, all
     * read from Platform at construction.
     */
    private static class RegisterPushParams
    {
        private final String mToken;
        private final Map<String, Boolean> mOpts;
        private final boolean mIsAuthorized;
        private final String mPlatform;
        private final int mVersion;
        private final String[] mLocales;

        private RegisterPushParams(final PushParams push)
        {
            mToken = push.token;
            // Only types in the set are sent, each mapped to true; types left out are absent
            // rather than false. An empty set gives an empty map, and a set of two types gives two
            // keys that are both true.
            final Map<String, Boolean> strOpts = new HashMap<>(push.opts.size());
            for (final PushNotifications.PushType opt : push.opts) {
                strOpts.put(opt.key, true);
            }
            mOpts = strOpts;

            mIsAuthorized = push.isAuthorized;

            final Configuration configuration = Platform.getConfiguration();
            mPlatform = configuration.getOperatingSystem().getPlatformName();
            mVersion = configuration.getVersionCode();
            mLocales = Platform.getLocalizer().getLocales();
        }
    }

    private static class SetPushOptsParams
    {
        private final String mToken;
        private final Map<String, Boolean> mOpts;

        private SetPushOptsParams(final String token, final Map<String, Boolean> opts)
        {
            mToken = token;
            // Kept as passed; setPushOpts has already turned the enum keys into strings.
            mOpts = opts;
        }
    }

    private static class ResendPushParams
    {
        private final long mBandId;
        private final PushNotifications.PushType mPushType;

        private ResendPushParams(final long bandId, final PushNotifications.PushType pushType)
        {
            mBandId = bandId;
            mPushType = pushType;
        }
    }
    
    private static class StatRecordParams
    {
        private final List<Metrics.EventType> mEventTypes;
        
        private StatRecordParams(final List<Metrics.EventType> eventTypes)
        {
            mEventTypes = eventTypes;
        }
    }
}
