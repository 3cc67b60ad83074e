/*
 * Manages the OAuth session. restore builds a process-wide instance from the stored refresh token,
 * and that instance logs in on a single-thread executor, hands out access tokens, refreshes them
 * when near expiry, and logs out. Login and refresh both pass through handleLoginResponse. It maps
 * server error codes to LoginException, clears tokens and notifies the SessionListener when the
 * grant is revoked, and on success stores the new tokens and persists the refresh token. Token
 * fields are guarded by the instance monitor. restore must run before getInstance returns anything
 * non-null.
 */
package com.mivevex.shared.network;

import android.os.AsyncTask;

import com.mivevex.shared.network.data.LoginResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.network.exception.HttpRequestException;
import com.mivevex.shared.network.exception.MalformedResponseException;
import com.mivevex.shared.network.exception.ResponseCodeException;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Login {
    private final static BCLog log = BCLog.LOGIN;
    /**
     * One thread runs login tasks, token refreshes and logout requests in the order they are
     * submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static Login instance;
    private final SessionListener listener;

    public interface SessionListener {
        public boolean hasLoggedInUserData();

        public void didLogout();

        public void loginWasRevoked(boolean restoreFromToken, String errorMessage);

        public void doLoginSync() throws LoginException, HttpRequestException, IOException, InterruptedException;
    }

    private LoginTask loginTask = null;

    private String accessToken;
    private String refreshToken;
    private Date expirationDate;

    /**
     * Non-null while a refresh is pending. Concurrent getAccessToken callers wait on it, and
     * handleLoginResponse resets it in its finally block.
     */
    private Future<Void> refreshFuture = null;

    public static void restore(SessionListener listener) {
        String refreshToken = loadRefreshToken();

        // The stored token and the listener's user data must agree. Either one without the other
        // is discarded, the listener is told of a logout, and the instance starts logged out.
        if (refreshToken != null && !listener.hasLoggedInUserData()) {
            log.warn("We have an oauth token but no logged in user info; discarding tokens");
            saveRefreshToken(null);
            instance = new Login(null, listener); // Invalidate saved tokens
            listener.didLogout();
        } else if (refreshToken == null && listener.hasLoggedInUserData()) {
            log.warn("We have logged in user info but no oauth token; discarding user info");
            instance = new Login(null, listener); // Invalidate saved user info
            listener.didLogout();
        } else {
            instance = new Login(refreshToken, listener);
        }
    }

    public static Login getInstance() {
        return instance;
    }

    private Login(String token, SessionListener listener) {
        refreshToken = token;
        this.listener = listener;
    }

    public interface LoginCallback {
        void onSuccess();
        void onFailure(Throwable e);
    }

    public enum LoginError {
        BadUsername /* nameNoMatch */,
        BadPassword /* passwordNoMatch */,
        BadAuthCode /* twoFactorNoMatch */,
        MissingAuthCode /* twoFactorCodeRequired */,
        WrongAccountType
    }

    public static class LoginException extends Exception {
        public final LoginError error;
        public LoginException(LoginError error) {
            this.error = error;
        }

        public LoginError getError() {
            return error;
        }
    }

    public synchronized boolean isLoggedIn() {
        return refreshToken != null;
    }

    public void login(final String username, final String password, String authToken, final LoginCallback callback) {
        // An earlier attempt is cancelled first, so its onPostExecute returns early and its
        // callback is never invoked.
        cancelLoginTask();

        // Rejects usernames or passwords under 3 characters and auth codes under 6 before any
        // network call. These failures reach the callback synchronously on the calling thread.
        if (username.length() < 3) {
            callback.onFailure(new LoginException(LoginError.BadUsername));
            return;
        }

        if (password.length() < 3) {
            callback.onFailure(new LoginException(LoginError.BadPassword));
            return;
        }

        if (authToken != null && authToken.length() < 6) {
            callback.onFailure(new LoginException(LoginError.BadAuthCode));
            return;
        }

        loginTask = new LoginTask(username, password, authToken, callback);
        loginTask.executeOnExecutor(executor);
    }

    private class LoginTask extends AsyncTask<Void, Void, Void> {
        private final String username;
        private final String password;
        private final String authCode;
        private final LoginCallback callback;
        private Throwable lastError = null;
        private boolean forceRefresh;

        private LoginTask(String username, String password, String authCode, LoginCallback callback) {
            this.username = username;
            this.password = password;
            this.authCode = authCode;
            this.callback = callback;
            this.forceRefresh = false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                log.info("Login attempt for user", username);

                // A held refresh token blocks a second login. The IllegalStateException falls into
                // the generic catch and reaches the callback as lastError.
                synchronized(Login.this) {
                    if (refreshToken != null) {
                        throw new IllegalStateException("Already logged in");
                    }
                }

                GsonRequest<LoginResponse> request = API.getInstance().login.oauthLogin(username, password, authCode, forceRefresh);

                request.setTeapotRetry(true);

                // Throws LoginException
                handleLoginResponse(request);
                // Tokens are already stored when doLoginSync runs. If it throws, onPostExecute
                // sees isLoggedIn and logs out, so a half-finished login is not kept.
                listener.doLoginSync();

                log.info("Login success for user", username);
                return null;

            } catch (LoginException | InterruptedException e) {
                log.warn("Login failed:", e);
                lastError = e;

            } catch (Exception e) {
                log.warnThrowable(e, "Unexpected error during login");
                lastError = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // A cancelled task leaves loginTask alone, because cancelLoginTask has already cleared
            // or replaced it.
            if (isCancelled()) { return; }

            if (lastError == null) {
                callback.onSuccess();

            } else {
                if (isLoggedIn()) {
                    Login.this.logout();
                }
                callback.onFailure(lastError);
            }

            loginTask = null;
        }
    }

    private void cancelLoginTask() {
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
    }

    /**
     * Steps run in order: notify the listener, cancel any pending refresh, submit the logout
     * request carrying the current refresh token, then clear the tokens. Calling this while logged
     * out throws.
     */
    public synchronized void logout() {
        if (!isLoggedIn()) { throw new RuntimeException("Already logged out"); }
        listener.didLogout();

        if (refreshFuture != null) {
            refreshFuture.cancel(true);
        }

        API api = API.getInstance();
        GsonRequest<ErrorResponse> oauthLogoutRequest = api.login.oauthLogout(refreshToken);
        executor.submit(oauthLogoutRequest);

        clearTokens();
    }

    /**
     * Persists the null so a later restore starts logged out.
     */
    private synchronized void clearTokens() {
        accessToken = null;
        refreshToken = null;
        saveRefreshToken(refreshToken);
    }

    /**
     * Blocks, so it must run off the main thread. Example: with a token expiring in 30 s,
     * needsRefresh is true, so a refresh is submitted and awaited. Concurrent callers find
     * refreshFuture set and wait on the same future instead of starting another.
     */
    public String getAccessToken() throws HttpRequestException, IOException, InterruptedException {
        if (Platform.getThreadDispatcher().isMainThread()) {
            throw new RuntimeException("Cannot call getAccessToken() on the main thread");
        }

        // Lock the global refresh future, if any
        Future<Void> waitFuture = null;
        synchronized(this) {
            if (refreshFuture != null) {
                log.debug("Waiting on ongoing token refresh request");
                waitFuture = refreshFuture;

            } else if (refreshToken != null && needsRefresh()) {
                // Otherwise, start a new token refresh, keeping track of it in the global future
                waitFuture = refreshFuture = requestTokenRefresh();
            }
        }

        // If we have a future, resolve it
        if (waitFuture != null) {
            try {
                waitFuture.get();

            } catch (CancellationException e) {
                // A refresh cancelled by logout is not an error; whatever accessToken holds,
                // possibly null, is returned.
                log.debug("Token refresh was cancelled");

            } catch (ExecutionException e) {
                // Rethrow the expected exception
                Throwable cause = e.getCause();
                // Other checked causes, such as LoginException or InterruptedException, are only
                // logged, and the current token, possibly stale or null, is returned.
                if (cause instanceof IOException) {
                    throw (IOException) cause;
                } else if (cause instanceof HttpRequestException) {
                    throw (HttpRequestException) cause;
                } else if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                }

                log.warnThrowable(cause, "Error during token refresh");
            }
        }

        // Return the updated token
        synchronized(this) {
            return accessToken;
        }
    }

    /**
     * Only the token currently held can be invalidated. Clearing expirationDate makes needsRefresh
     * true, so the next getAccessToken refreshes.
     */
    public synchronized boolean invalidateToken(String token) {
        if (token.equals(accessToken)) {
            expirationDate = null;
            return true;
        }

        return false;
    }

    public synchronized boolean needsRefresh() {
        if (expirationDate == null) {
            return true;
        } else {
            // Refreshes one minute early: a token expiring in 45 s needs a refresh, while one
            // expiring in 90 s does not.
            return new Date(expirationDate.getTime() - 60000).compareTo(new Date()) < 0;
        }
    }

    private Future<Void> requestTokenRefresh() {
        log.info("Request new tokens");

        // Captured at submission so the background call uses this token even if the fields change
        // before it runs.
        final String token = refreshToken;

        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws LoginException, HttpRequestException, IOException, InterruptedException {
                API api = API.getInstance();
                GsonRequest<LoginResponse> request = api.login.oauthTokenRefresh(token);

                handleLoginResponse(request);

                return null;
            }
        });
    }

    private void handleLoginResponse(GsonRequest<LoginResponse> oauthTokenRequest) throws LoginException, HttpRequestException, IOException, InterruptedException {
        LoginResponse glr = null;
        try {
            glr = oauthTokenRequest.call();

            // Only a "bearer" token type with both tokens present counts as valid; anything else
            // raises MalformedResponseException.
            if (glr == null || glr.tokenType == null || !glr.tokenType.equals("bearer")) {
                throw new MalformedResponseException(oauthTokenRequest);
            }

            if (glr.accessToken == null || glr.refreshToken == null) {
                throw new MalformedResponseException(oauthTokenRequest, "Missing access_token or refresh_token in response");
            }

        } catch (GsonErrorResponseException e) {
            LoginError loginError = null;

            // Server codes without a mapping rethrow the original GsonErrorResponseException.
            switch (e.getError()) {
                case "twoFactorNoMatch": loginError = LoginError.BadAuthCode; break;
                case "twoFactorCodeRequired": loginError = LoginError.MissingAuthCode; break;
                case "nameNoMatch": loginError = LoginError.BadUsername; break;
                case "passwordNoMatch": loginError = LoginError.BadPassword; break;
            }

            if (loginError == null) {
                throw e;
            } else {
                throw new LoginException(loginError);
            }

        } catch (ResponseCodeException e) {
            int code = e.getCode();
            ErrorResponse err = e.getResponse();
            String errorType = err == null ? null : err.getError();
            String errorDesc= err == null ? "Unknown Error" : err.getErrorMessage();

            log.debug("oauth token error", e);

            // Only a 400 with invalid_grant or invalid_client ends the session, and
            // restoreFromToken is true only for invalid_client. Any other ResponseCodeException is
            // rethrown untouched.
            if (code == 400 && ("invalid_grant".equals(errorType) || "invalid_client".equals(errorType))) {
                log.warn("notifying revoked oauth", errorType, errorDesc);
                clearTokens();
                notifyRevoked("invalid_client".equals(errorType), errorDesc);
            }

            throw e; // Rethrow else

        } finally {
            // refreshFuture is always cleared, even on failure, so the next getAccessToken starts
            // a fresh refresh rather than reusing a failed one.
            synchronized(this) {
                refreshFuture = null;

                // Thread.interrupted clears the interrupt flag. Because it throws before the store
                // below, an interrupted refresh discards the new tokens.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                }

                // New tokens are committed under the same lock that clears refreshFuture, before
                // the future completes, so a waiting getAccessToken reads the updated accessToken.
                if (glr != null && !glr.isError() && glr.refreshToken != null && glr.accessToken != null) {
                    accessToken = glr.accessToken;
                    refreshToken = glr.refreshToken;
                    expirationDate = glr.getExpirationDate();
                    saveRefreshToken(refreshToken);
                }
            }
        }
    }

    private void notifyRevoked(final boolean restoreFromToken, final String errorMessage) {
        // The listener is called on the main thread because this is reached from background login
        // or refresh work.
        Platform.getThreadDispatcher().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.loginWasRevoked(restoreFromToken, errorMessage);
            }
        });
    }

    // -----------------------------------------------------------------------------------------------
    // Storage
    // -----------------------------------------------------------------------------------------------

    private static String loadRefreshToken() {
        // Uses the same storage key as saveRefreshToken, which restore depends on.
        return Platform.getStorage().getString("Login.refreshToken");
    }

    public static void saveRefreshToken(String refreshToken) {
        Platform.getStorage().putString("Login.refreshToken", refreshToken);
    }

}
