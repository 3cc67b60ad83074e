/*
 * Runs one HTTP request synchronously through call() and hands the open HttpURLConnection to a
 * subclass's parseResponse for the result. Callers configure the request before it starts: params,
 * auth, headers, timeouts and retry flags. call() wraps doRequest. Each attempt in doRequest opens
 * a fresh connection, sets auth, custom and proof-of-work headers, writes any body, and reads the
 * status. Socket failures, a 401 with invalid_token, 418 and 451 make doRequest call itself with
 * retryCount + 1, bounded by the length of retryDelays. Response cookies go through a static
 * CookieManager that is shared by every request, and are scanned for a user name and a client id.
 */
package com.mivevex.shared.network;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.mivevex.shared.network.data.Params;
import com.mivevex.shared.network.data.ParamsFormatter;
import com.mivevex.shared.network.data.PostGsonParams;
import com.mivevex.shared.network.data.PostJsonParams;
import com.mivevex.shared.network.data.PostMultipartParams;
import com.mivevex.shared.network.data.QueryParams;
import com.mivevex.shared.network.data.UploadParams;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.NotLoggedInException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.platform.ThreadDispatcher;
import com.mivevex.shared.util.BCGson;
import com.mivevex.shared.util.BCLog;
import proofofwork.ProofOfWorkHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class HttpRequest<V> implements ThreadDispatcher.Callback, Callable<V> {
    /**
     * Matches a WWW-Authenticate value starting with "Bearer " and captures the first quoted error
     * value. For example, `Bearer realm="x", error="invalid_token"` captures invalid_token,
     * because the lazy .*? stops at the first error=".
     */
    private final static Pattern bearerPattern = Pattern.compile("^Bearer .*?error=\"([^\"]+)\"");
    protected static final BCLog LOG = BCLog.HTTP;
    /**
     * Waits in milliseconds used by handleException, indexed by retryCount: 5s before the second
     * attempt, 10s before the third and 15s before the fourth. The array length also caps the 401,
     * 418 and 451 retries.
     */
    private static final int[] defaultRetryDelays = {5000, 10000, 15000};
    /**
     * Shared across all instances so every request gets a distinct number in logs, starting at 1.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger(0);

    /**
     * Loaded once from storage when the class loads. It applies to every request, but only outside
     * production.
     */
    private static int debugDelay = 0;
    /**
     * Set at construction and reset at the start of each attempt, so logged durations cover only
     * the last attempt.
     */
    private volatile Date startTime = new Date();
    private volatile Date sentTime;
    private volatile Date endTime;
    private final URL url;
    private String accessToken;
    /**
     * At most one params object per request, enforced by checkParamsUnset. It decides the method,
     * may rewrite the URL and supplies the body.
     */
    private ParamsFormatter params;
    /**
     * Filled from response cookies and appended to the finish and failure log lines.
     */
    private String webappUser;
    /**
     * Cached so retries reuse the same proof-of-work; cleared only by retryWithNewPow after a 451.
     */
    private ProofOfWorkHeader proofOfWork;

    // This is non-null while the request is active and can be used to interrupt
    // a request. It should not be referenced directly from outside methods.
    private volatile Thread workerThread;
    /**
     * Moves READY → PREPARING → WRITING → READING on each attempt and ends at COMPLETE or FAILED.
     * Any value other than READY makes checkNotStarted reject configuration.
     */
    private volatile RequestState state = RequestState.READY;
    private final int requestNumber = instanceCounter.incrementAndGet();

    private boolean requiresLogin = false;
    private boolean teapotRetry = false;

    // username:password will be base64 encoded and sent as an Authorization header
    private String basicAuthHeader = null;
    private boolean showParams = false;
    /**
     * Applied after the auth headers, so an entry named "Authorization" replaces the one built
     * from the credentials.
     */
    private final Map<String, String> headers = new HashMap<>();
    private int connectTimeout = 10*1000;
    private int readTimeout = 30*1000;
    /**
     * Only a SocketTimeoutException while reading the response code is affected; other socket
     * errors are always retried.
     */
    private boolean retryOnTimeout = false;

    private int[] retryDelays = defaultRetryDelays;
    protected volatile int responseCode = 0;
    private boolean verboseLogging = true;
    private boolean needsPow = false;
    /**
     * Installed below as the process-wide default CookieHandler, so HttpURLConnection stores
     * Set-Cookie values from every request here. storeCookies reads them back.
     */
    static final CookieManager cookieManager;

    static {
        cookieManager = new CookieManager();
        debugDelay = (int) Platform.getStorage().getLong("HttpRequest.debug_delay", 0L);
        // this will install a static instance of our handler the first time any new HttpRequest is created
        CookieHandler.setDefault(cookieManager);
    }

    public URL getUrl() {
        return url;
    }

    public HttpRequest(URL url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return describe(false);
    }

    /**
     * Produces, for example, "#<MyRequest 0007 /path?q=1 GET>". Without fullURL, url.getFile()
     * keeps only the path and query.
     */
    public String describe(boolean fullURL) {
        return String.format("#<%s %04d %s %s>", getClass().getSimpleName(), requestNumber, fullURL ? url.toString() : url.getFile(), getMethod());
    }

    /**
     * Precedence is the params method first, then POST when login or a token is involved, else
     * GET. The result can change until params are set, and call(), doRequest and describe each
     * re-evaluate it.
     */
    public String getMethod() {
        if (params != null) {
            return params.method();
        } else if (requiresLogin) {
            return "POST";
        } else if (!TextUtils.isEmpty(accessToken)) {
            // Authorized requests are always POST
            return "POST";
        } else {
            return "GET";
        }
    }

    public void setRequiresLogin(boolean requiresLogin) {
        checkNotStarted();
        this.requiresLogin = requiresLogin;
    }

    public void setTeapotRetry(boolean teapotRetry) {
        checkNotStarted();
        this.teapotRetry = teapotRetry;
    }

    public void setNeedsPow(boolean needsPow) {
        checkNotStarted();
        this.needsPow = needsPow;
    }

    /**
     * Returns null when no params were set; doRequest uses the body text as the proof-of-work
     * lookup key.
     */
    public byte[] getBody() throws IOException {
        if (params == null) return null;
        return params.getBody();
    }

    /**
     * One of four mutually exclusive ways to set params. A second one throws AssertionError, and
     * using any of them after start throws RuntimeException.
     */
    public void setGsonBody(Object bodyData) {
        checkNotStarted();
        checkParamsUnset();
        params = new PostGsonParams(bodyData);
    }

    public void setJsonBody(JSONObject json) {
        checkNotStarted();
        checkParamsUnset();
        params = new PostJsonParams(json);
    }

    // calling this method implies that this is a POST request
    public Params getFormParams() {
        // Returns the new form params for the caller to fill before call() runs.
        checkNotStarted();
        checkParamsUnset();
        params = new QueryParams.PostFormParams();
        return (QueryParams.PostFormParams) params;
    }

    public UploadParams getUploadParams() {
        checkNotStarted();
        checkParamsUnset();
        params = new PostMultipartParams();
        return (UploadParams) params;
    }

    /**
     * Unlike the setters above, this and setVerboseLogging skip checkNotStarted, so they may
     * change while a request runs.
     */
    public void setShowParams(boolean show) {
        this.showParams = show;
    }

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
    }

    void setBasicAuth(String user, String pass) {
        checkNotStarted();

        try {
            // Encodes "user:pass" as UTF-8, then Base64 with NO_WRAP so no newline ends up inside
            // the header value. doRequest sends it only over https.
            basicAuthHeader = Base64.encodeToString((user + ":" + pass).getBytes("utf-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException("Failed to set basic auth header", e);
        }
    }

    public void addHeader(String key, String value) {
        // Not guarded by checkNotStarted; a repeated key replaces the earlier value.
        headers.put(key, value);
    }

    public void setRetryOnTimeout(boolean retryOnTimeout) {
        this.retryOnTimeout = retryOnTimeout;
    }

    private void logStart() {
        if (verboseLogging) {
            // Logs at info when verbose; otherwise at debug only if debug is enabled, which skips
            // building the description.
            LOG.info(describe(true), "starting", showParams ? "(params hidden)" : (params != null ? params : ""));
        } else {
            if (LOG.isLoggable(BCLog.LogLevel.DEBUG)) {
                LOG.debug(describe(true), "starting", showParams ? "(params hidden)" : (params != null ? params : ""));
            }
        }
    }

    private void logFinish() {
        if (verboseLogging) {
            // The duration comes from millisecond timestamps: 1234 ms becomes "finished in 1.234s
            // status 200".
            LOG.info(this, String.format("finished in %.3fs status %d%s",
                    (endTime.getTime() - startTime.getTime()) * .001, responseCode,
                    webappUser != null ? " by " + webappUser : ""));
        } else {
            if (LOG.isLoggable(BCLog.LogLevel.DEBUG)) {
                LOG.debug(this, String.format("finished in %.3fs status %d%s",
                        (endTime.getTime() - startTime.getTime()) * .001, responseCode,
                        webappUser != null ? " by " + webappUser : ""));
            }
        }
    }

    /**
     * Has no effect when idle. Otherwise the interrupt is noticed by the Thread.interrupted checks
     * in doRequest, or by a sleep or blocking I/O throwing InterruptedException or
     * InterruptedIOException.
     */
    public void cancel() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
    }

    @Override
    public V call() throws HttpRequestException, IOException, InterruptedException {
        // Recorded so cancel(), called from another thread, knows which thread to interrupt.
        workerThread = Thread.currentThread();
        int taskId = -1;
        // Only POST requests are registered as dispatcher tasks; -1 marks that there is no task to
        // end in finally.
        if (getMethod().equalsIgnoreCase("POST")) {
            taskId = Platform.getThreadDispatcher().beginTask(this.toString(), this);
        }
        try {
            logStart();
            V result = doRequest(0);
            state = RequestState.COMPLETE;
            endTime = new Date();
            logFinish();
            return result;
        } catch (Throwable e) {
            state = RequestState.FAILED;
            endTime = new Date();

            if (e instanceof InterruptedException || e instanceof InterruptedIOException) {
                if (verboseLogging) {
                    LOG.info(this, String.format("interrupted after %.3fs", (endTime.getTime() - startTime.getTime()) * .001));
                } else {
                    if (LOG.isLoggable(BCLog.LogLevel.DEBUG)) {
                        LOG.debug(this, String.format("interrupted after %.3fs", (endTime.getTime() - startTime.getTime()) * .001));
                    }
                }
            } else {
                String suffix = webappUser == null ? "" : " by " + webappUser;
                LOG.warn(this, String.format("failed in %.3fs%s with %s", (endTime.getTime() - startTime.getTime()) * .001, suffix, e.toString()));
            }

            throw e;
        } finally {
            // Cleared so a later cancel() cannot interrupt whatever this thread runs next.
            workerThread = null;
            if (taskId != -1) {
                Platform.getThreadDispatcher().endTask(taskId);
            }
        }
    }

    /**
     * Performs one attempt on a new connection that is always disconnected in finally. Retries
     * recurse with retryCount + 1, so the stack depth is bounded by the retry limits.
     */
    private V doRequest(int retryCount) throws HttpRequestException, IOException, InterruptedException {
        // Thread.interrupted clears the flag while checking it, so the interruption surfaces only
        // as this exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }

        state = RequestState.PREPARING;
        URL url = this.url;
        if (params != null) {
            url = params.modifyURL(url);
        }

        // With the default delays, retryCount 1 logs "attempt 2/4".
        if (retryCount > 0) {
            LOG.debug(this, "attempt", (retryCount + 1) + "/" + (retryDelays.length + 1));
        }

        startTime = new Date();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        try {
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            conn.setRequestMethod(getMethod());
            conn.setUseCaches(true);

            if (basicAuthHeader != null) {
                // Throws before anything is sent when the scheme is not https, so the credential
                // never goes out over plain HTTP.
                if (url.getProtocol().equalsIgnoreCase("https")) {
                    conn.setRequestProperty("Authorization", "Basic " + basicAuthHeader);
                } else {
                    throw new HttpRequestException("Refused to send basic auth credential over HTTP");
                }
            }

            // Local copy of the token actually sent on this attempt, so handleUnauthorized
            // invalidates exactly the rejected token.
            String accessToken = null;
            if (requiresLogin) {
                // Re-read on every attempt, so a retry after invalidateToken asks Login again
                // instead of reusing the rejected value.
                accessToken = Login.getInstance().getAccessToken();
                if (accessToken == null) {
                    throw new NotLoggedInException();
                }
                String bearer = "Bearer " + accessToken;
                // When basic auth already occupies Authorization, the bearer token moves to a
                // separate custom header.
                if (basicAuthHeader == null) {
                    conn.setRequestProperty("Authorization", bearer);
                } else {
                    LOG.debug("BasicAuth+OAuth: Sending OAuth access token as X-Bandcamp-Authorization");
                    conn.setRequestProperty("X-Bandcamp-Authorization", bearer);
                }

            } else if (!TextUtils.isEmpty(this.accessToken)) {
                String bearer = "Bearer " + this.accessToken;
                if (basicAuthHeader == null) {
                    conn.setRequestProperty("Authorization", bearer);
                } else {
                    LOG.debug("BasicAuth+OAuth: Sending OAuth access token as X-Bandcamp-Authorization");
                    conn.setRequestProperty("X-Bandcamp-Authorization", bearer);
                }
            }

            // Lets the platform configuration adjust this request before the custom headers are
            // applied.
            if (teapotRetry) {
                Platform.getConfiguration().configureRequest(this);
            }

            if (!headers.isEmpty()) {
                for (Map.Entry<String, String> kv : headers.entrySet()) {
                    conn.setRequestProperty(kv.getKey(), kv.getValue());
                }
            }

            if (needsPow) {
                // The proof-of-work is computed from the request body and reused across retries
                if (proofOfWork == null) {
                    // Looked up once from the body text; later attempts reuse the cached value
                    // until a 451 clears it.
                    proofOfWork = API.getInstance().lookupSession(new String(getBody()));
                }
                if (proofOfWork != null) {
                    conn.setRequestProperty("X-Bandcamp-PoW", proofOfWork.toString());
                }
            }

            // Runs before the body is written, so the whole send is delayed.
            applyDebugDelay();

            if (params != null) {
                state = RequestState.WRITING;
                // Writes the body through the connection; GET-style params may have acted only
                // through modifyURL.
                params.postBody(conn);
            }

            // Marks when the body finished writing, before the response is awaited.
            sentTime = new Date();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            state = RequestState.READING;

            try {
                // Blocks until the status line arrives; this is where connect and read timeouts
                // surface.
                this.responseCode = conn.getResponseCode();
                if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
                    logResponseHeaders(conn);
                }

                // The server may return an updated session token in the proof-of-work header; it
                // is handed to API for later requests.
                String updatedSessionToken = conn.getHeaderField("X-Bandcamp-PoW");

                if (updatedSessionToken != null) {
                    API.getInstance().setSessionToken(updatedSessionToken);
                }

                // Runs on every attempt, including error statuses, so cookies from failed
                // responses are still recorded.
                storeCookies(conn);
            } catch (SocketTimeoutException e) {
                if (retryOnTimeout) {
                    return handleException(conn, e, retryCount);
                } else {
                    throw e;
                }
            } catch (SocketException e) {
                return handleException(conn, e, retryCount);
            }

            // These statuses are handled before checkResponseCode. Each retries only when its
            // matching flag is set; otherwise the status reaches checkResponseCode and throws.
            if (responseCode == 401 && requiresLogin) {
                return handleUnauthorized(conn, accessToken, retryCount);
            } else if (responseCode == 418 && teapotRetry) {
                return retryAfterDelay(conn, retryCount);
            } else if (responseCode == 451 && needsPow) {
                return retryWithNewPow(conn, retryCount);
            }

            // Only responses that passed the special cases above reach the configuration hook.
            Platform.getConfiguration().onHeadersReceived(conn.getHeaderFields());
            checkResponseCode(conn);

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            try {
                // An IOException or IllegalStateException while parsing repeats the whole request,
                // not just the parse.
                V response = parseResponse(conn);
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                } else {
                    return response;
                }
            } catch (IOException | IllegalStateException e) {
                return handleException(conn, e, retryCount);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A status of -1 is treated as an interrupted read. Any status other than 200 becomes a
     * ResponseCodeException carrying the parsed JSON error body when there is one.
     */
    protected void checkResponseCode(HttpURLConnection conn) throws ResponseCodeException, InterruptedIOException {
        if (responseCode == -1) {
            // no valid response code could be read
            throw new InterruptedIOException();
        } else if (responseCode != 200) {
            if (responseCode == 206 || responseCode == 416) {
                throw new RuntimeException("TODO");
            } else {
                throw new ResponseCodeException(this, responseCode, readErrorBody(conn));
            }
        }
    }

    /**
     * Reads the error stream only when content-type starts with application/json, ignoring case,
     * so "application/json; charset=utf-8" qualifies. It returns null for other types or when
     * there is no error stream.
     */
    private ErrorResponse readErrorBody(HttpURLConnection conn) {
        String mimeType = conn.getHeaderField("content-type");

        if (mimeType != null && mimeType.toLowerCase().startsWith("application/json")) {
            InputStream errorStream = conn.getErrorStream();

            if (errorStream != null) {
                Reader r = new InputStreamReader(errorStream, Charset.forName("utf-8"));
                ErrorResponse errorResponse = null;
                try {
                    errorResponse = BCGson.getCustomGson().fromJson(r, ErrorResponse.class);
                } finally {
                    try {
                        // Closing the reader also closes the error stream; a failure to close is
                        // only logged, so the parsed result is still returned.
                        r.close();
                    } catch (IOException e) {
                        LOG.warn(this, "failed to close GSON reader:", e);
                    }
                }
                return errorResponse;
            }
        }
        return null;
    }

    protected abstract V parseResponse(HttpURLConnection conn) throws MalformedResponseException, IOException, InterruptedException;

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Retries without delay only when a token was sent and the header's first error is
     * invalid_token. The token is invalidated first. The bound retryCount < length + 1 allows four
     * retries with the default three delays; every other 401 throws.
     */
    private V handleUnauthorized(HttpURLConnection conn, String accessToken, int retryCount) throws HttpRequestException, IOException, InterruptedException {
        String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
        ErrorResponse err = readErrorBody(conn);
        // Disconnected once the header and body are read; the finally block in doRequest
        // disconnects the same connection again.
        conn.disconnect();

        if (accessToken != null && wwwAuthenticate != null) {
            Matcher matcher = bearerPattern.matcher(wwwAuthenticate);
            if (matcher.lookingAt() && "invalid_token".equals(matcher.group(1)) && retryCount < retryDelays.length + 1) {
                LOG.info(this, "accessToken was rejected; will retry after token refresh");
                Login.getInstance().invalidateToken(accessToken);
                return doRequest(retryCount + 1);
            }
        }

        LOG.warn(this, "Unexpected 401 response code. WWW-Authenticate:", wwwAuthenticate);
        throw new ResponseCodeException(this, responseCode, err);
    }

    /**
     * Retries after a 418, waiting 1000 × retryCount ms: 0 ms on the first retry, then 1s and 2s.
     * Only the length of retryDelays is used, not its values. Headers are passed to the
     * configuration before waiting.
     */
    private V retryAfterDelay(HttpURLConnection conn, int retryCount) throws HttpRequestException, IOException, InterruptedException {
        if (retryCount < retryDelays.length) {
            Configuration config = Platform.getConfiguration();
            config.onHeadersReceived(conn.getHeaderFields());

            int delay = 1000 * retryCount;
            Thread.sleep(delay);
            return doRequest(retryCount + 1);
        } else {
            // Production gets a generic message; other environments get a distinct one.
            if(Platform.getConfiguration().getEnvironment() == Configuration.Environment.PRODUCTION){
                throw new HttpRequestException("Failed to connect");
            }
            throw new HttpRequestException("too many dm failures, check your dice n00b");
        }
    }

    /**
     * Retries after a 451 with no wait, at most retryDelays.length times. The next attempt sees
     * proofOfWork as null and looks up a new value from the body.
     */
    private V retryWithNewPow(HttpURLConnection conn, int retryCount) throws HttpRequestException, IOException, InterruptedException {
        if (retryCount < retryDelays.length) {

            // clear existing pow token and fetch with latest bytes
            proofOfWork = null;

            return doRequest(retryCount + 1);
        }else {
            if(Platform.getConfiguration().getEnvironment() == Configuration.Environment.PRODUCTION){
                throw new HttpRequestException("Failed to connect");
            }
            throw new HttpRequestException("too many pow failures, we will not vouch for your coin");
        }
    }




    /**
     * While delays remain, waits retryDelays[retryCount] (5s, 10s, then 15s by default) and
     * repeats the attempt. Afterwards it rethrows the original IOException or
     * IllegalStateException unchanged and wraps anything else in RuntimeException.
     */
    private V handleException(HttpURLConnection conn, Exception e, int retryCount) throws HttpRequestException, IOException, InterruptedException {
        if (retryCount < retryDelays.length) {
            LOG.info(this, "will retry in", retryDelays[retryCount] / 1000, "seconds after exception", e);
            conn.disconnect();
            Thread.sleep(retryDelays[retryCount]);
            return doRequest(retryCount + 1);
        } else {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else if (e instanceof IllegalStateException) {
                throw (IllegalStateException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Guards setters so a request cannot be reconfigured once call() has moved it past READY,
     * including after it completes or fails.
     */
    private void checkNotStarted() {
        if (state != RequestState.READY) {
            throw new RuntimeException("Cannot configure HttpRequest after it has started");
        }
    }

    private void checkParamsUnset() {
        if (params != null) {
            throw new AssertionError("Params already specified for request " + this);
        }
    }

    enum RequestState {
        READY,
        PREPARING,
        WRITING,
        READING,
        COMPLETE,
        FAILED
    }

    /**
     * Joins pairs with "&" and URL-encodes keys and values. A null or empty value omits "=":
     * [("a","1 2"), ("flag", null)] gives "a=1+2&flag". A null list gives "".
     */
    public static String buildQuery(List<Pair<String, String>> args) {
        if (args == null) return "";

        try {
            StringBuilder s = new StringBuilder();
            for (Pair<String, String> arg : args) {
                if (s.length() > 0) {
                    s.append("&");
                }
                s.append(URLEncoder.encode(arg.first, "utf-8"));
                if (!TextUtils.isEmpty(arg.second)) {
                    s.append("=");
                    s.append(URLEncoder.encode(arg.second, "utf-8"));
                }
            }
            return s.toString();
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Skipped in production even when a delay is stored; the sleep can be interrupted by cancel().
     */
    private void applyDebugDelay() throws InterruptedException {
        if(Platform.getConfiguration().getEnvironment() != Configuration.Environment.PRODUCTION) {
            if (debugDelay > 0) {
                LOG.debug(this, "debug delaying", debugDelay, "ms");
                Thread.sleep(debugDelay);
            }
        }
    }

    public static int getDebugDelay() {
        return debugDelay;
    }

    /**
     * Persisted so the static initializer restores the value the next time the class loads; it
     * affects every request.
     */
    public static void setDebugDelay(int debugDelay) {
        HttpRequest.debugDelay = debugDelay;
        Platform.getStorage().putLong("HttpRequest.debug_delay", debugDelay);
    }

    private void logResponseHeaders(HttpURLConnection conn) {
        // Starts at 1 because index 0 holds the status line, which has no key; the loop stops at
        // the first null key.
        for (int i = 1; ; i++) {
            String key = conn.getHeaderFieldKey(i);
            if (key == null) break;

            // cookie values carry session credentials and are not logged
            String value = key.equalsIgnoreCase("Set-Cookie") ? "(hidden)" : conn.getHeaderField(i);
            LOG.verbose(this, "response header", key + ": " + value);
        }
    }

    private void storeCookies(HttpURLConnection conn) {
        List<HttpCookie> cookies = new ArrayList<>();
        Configuration config = Platform.getConfiguration();
        // True only on Android with an SDK level of at most N, which is API 24.
        boolean androidOSVersionIsLessThanOrEqualToN = config.getOperatingSystem() == Configuration.OperatingSystem.Android
                && config.getDeviceInfo().sdkInt <= Build.VERSION_CODES.N;
        if(androidOSVersionIsLessThanOrEqualToN) {
            // On Android API 24 and below the Set-Cookie headers are split into cookies here;
            // otherwise the cookies are read back from the cookie store
            List<String> cookieStrings = conn.getHeaderFields().get("Set-Cookie");

            if (cookieStrings != null && cookieStrings.size() > 0) {
                for (String headerStr : cookieStrings) {
                    // One Set-Cookie string may carry several cookies joined by commas; the reader
                    // splits them before HttpCookie.parse.
                    CookieHeaderReader headerReader = new CookieHeaderReader(headerStr);
                    while (headerReader.hasMore()) {
                        String cookieStr = headerReader.nextCookie();
                        cookies.addAll(HttpCookie.parse(cookieStr));
                    }
                }
            }
        } else {
            try {
                // Reads every stored cookie that matches this request's base URL, including
                // cookies stored by earlier responses.
                cookies.addAll(cookieManager.getCookieStore().get(url.toURI()));
            } catch (URISyntaxException e) {
                LOG.warn("Could not convert URL to URI for cookie store", e);
            }
        }

        processCookies(cookies);
    }

    /**
     * Splits one header string into cookie strings; pos carries over between nextCookie calls.
     */
    private static class CookieHeaderReader {
        String header;
        char[] chars;
        int pos = 0;

        CookieHeaderReader(String s) {
            this.header = s;
            chars = header.toCharArray();
        }

        boolean hasMore() {
            return pos < chars.length;
        }

        /**
         * A comma ends a cookie only if the next token reaches '=' before ';' or ','. For "a=1;
         * Path=/x, y, b=2", the comma before y is skipped because y stops at ','. The comma before
         * b splits, returning "a=1; Path=/x, y" and leaving pos on b, so the next call returns
         * "b=2".
         */
        String nextCookie() {
            // Find commas that are likely to correspond to the start of a new cookie entry.
            // i.e. followed by key=value, or followed by whitespace.

            int start = pos;
            while (skipWhitespace()) {
                if (chars[pos] == ',') {
                    int comma = pos;
                    pos++;
                    skipWhitespace();

                    // Scan to the next '=' or ',' or ';'
                    int keyStart = pos;
                    while (pos < chars.length && chars[pos] != '=' && chars[pos] != ';' && chars[pos] != ',') {
                        pos++;
                    }
                    if (pos >= chars.length || chars[pos] != '=') {
                        // Not followed by '=' so this is not a new key=value pair, continue past it
                        pos = comma;
                    } else {
                        // Return current cookie, ending before comma, then reset so that we'll get this cookie on the next call
                        pos = keyStart;
                        return header.substring(start, comma);
                    }
                }
                pos++;
            }

            return header.substring(start);
        }

        /**
         * Returns whether any characters remain, which also ends the loop in nextCookie at the end
         * of the header.
         */
        private boolean skipWhitespace() {
            while (pos < chars.length && Character.isWhitespace(chars[pos])) {
                pos++;
            }
            return pos < chars.length;
        }
    }

    /**
     * The webapp cookie always sets webappUser, even after BACKENDID set it earlier in the same
     * list. BACKENDID fills it only while it is still null, and a client_id cookie is forwarded to
     * API.
     */
    private void processCookies(List<HttpCookie> cookies) {
        for (HttpCookie cookie : cookies) {
            String key = cookie.getName();
            String value = cookie.getValue();

            if (LOG.isLoggable(BCLog.LogLevel.VERBOSE)) {
                LOG.verbose(this, "looking at cookie store", key);
            }
            if (key.equalsIgnoreCase("bc_webapp")) {
                webappUser = value;
            }
            // fall back to the backend id when no webapp cookie has been seen
            if (key.equalsIgnoreCase("BACKENDID") && webappUser == null) {
                webappUser = value;
            }

            if (key.equalsIgnoreCase("client_id")) {
                API.setBackendClientId(value);
                BCLog.API.debug("received client ID from backend:", value);
            }
        }
    }
}
