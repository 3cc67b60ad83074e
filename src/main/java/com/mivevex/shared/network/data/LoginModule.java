/*
 * Builds the authentication and account requests, and returns each one configured but unsent.
 * Password login, token refresh and token revoke fill form parameters through getFormParams and
 * add the app id and secret from the API. Forgot-password and the two hello calls send a JSON body
 * on an api/... path instead. The OAuth paths carry no version prefix.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.API;
import com.mivevex.shared.network.ErrorResponse;
import com.mivevex.shared.network.GsonRequest;
import com.mivevex.shared.platform.Platform;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;

import org.json.JSONObject;

public class LoginModule
{
    private API mAPI;
    
    public LoginModule(final API api) 
    {
        mAPI = api;
    }
    
    /**
     * Authenticate the user with the server, using OAuth.
     * @param username username, required.
     * @param password password, required.
     * @param authcode authcode, optional.
     * @param usernameIsUserId whether the username param is actually a user id.
     */
    public GsonRequest<LoginResponse> oauthLogin(final String username, final String password, final String authcode, final boolean usernameIsUserId)
    {
        final GsonRequest<LoginResponse> request = mAPI.createJsonRequest("oauth_login", TypeToken.get(LoginResponse.class));
        request.setShowParams(true);
        final Params query = request.getFormParams();
        query.put("grant_type", "password");
        query.put("username", username);
        query.put("password", password);
        // authcode is sent only when non-null, and username_is_user_id only when the flag is true;
        // a false flag adds no parameter at all.
        if (authcode != null) {
            query.put("authcode", authcode);
        }
        if (usernameIsUserId) {
            // Uses the boolean overload of Params.put.
            query.put("username_is_user_id", true);
        }
        query.put("client_id", mAPI.getAppId());
        query.put("client_secret", mAPI.getAppSecret());
        return request;
    }

    /**
     * Refresh an OAuth access token using a refresh token.
     * @param refreshToken the OAuth refresh token
     */
    public GsonRequest<LoginResponse> oauthTokenRefresh(final String refreshToken)
    {
        final GsonRequest<LoginResponse> request = mAPI.createJsonRequest("oauth_token", TypeToken.get(LoginResponse.class));
        request.setShowParams(true);
        final Params query = request.getFormParams();
        // Same client credentials as oauthLogin, but the grant is refresh_token and no username or
        // password is sent.
        query.put("grant_type", "refresh_token");
        query.put("refresh_token", refreshToken);
        query.put("client_id", mAPI.getAppId());
        query.put("client_secret", mAPI.getAppSecret());
        return request;
    }

    /**
     * Logout from the server, using the OAuth refresh token.
     * @param refreshToken the OAuth refresh token
     */
    public GsonRequest<ErrorResponse> oauthLogout(final String refreshToken)
    {
        // Revoke sends no grant_type, only the refresh token and the client credentials.
        final GsonRequest<ErrorResponse> request = mAPI.createJsonRequest("oauth_revoke", TypeToken.get(ErrorResponse.class));
        request.setShowParams(true);
        final Params query = request.getFormParams();
        query.put("refresh_token", refreshToken);
        query.put("client_id", mAPI.getAppId());
        query.put("client_secret", mAPI.getAppSecret());
        return request;
    }

    /**
     * Request a password reset.
     * @param usernameOrEmail username or a registered email address.
     */
    public GsonRequest<ErrorResponse> forgotPassword(final String usernameOrEmail)
    {
        // The locales are read when the request is built and go inside the JSON body together with
        // the username or email.
        final String[] locales = Platform.getLocalizer().getLocales();
        final GsonRequest<ErrorResponse> request = mAPI.createJsonRequest("api/artistapp/2/forgot_password", TypeToken.get(ErrorResponse.class));
        request.setShowParams(true);
        // setTeapotRetry is turned on here and in helloDm, but not in the OAuth calls.
        request.setTeapotRetry(true);
        request.setGsonBody(new ForgotPasswordParams(usernameOrEmail, locales));
        return request;
    }

    public GsonRequest<HelloResponse> helloDm()
    {
        // Fixed single-field payload under the api/mobile/24 prefix, which differs from the
        // artist-app prefix. Login is explicitly not required.
        final GsonRequest<HelloResponse> request = mAPI.createJsonRequest("api/mobile/24/hello_dm", TypeToken.get(HelloResponse.class));
        request.setTeapotRetry(true);
        request.setJsonBody(new JSONObject(Collections.singletonMap("fan_username", "foo")));
        request.setRequiresLogin(false);
        return request;
    }

    public GsonRequest<HelloResponse> helloPoW()
    {
        final GsonRequest<HelloResponse> request = mAPI.createJsonRequest("api/mobile/24/hello_pow", TypeToken.get(HelloResponse.class));
        // This is the only request here that calls setNeedsPow(true). Unlike helloDm, it does not
        // turn on teapot retry.
        request.setNeedsPow(true);
        request.setJsonBody(new JSONObject(Collections.singletonMap("msg", "hello!")));
        request.setRequiresLogin(false);
        return request;
    }

    /**
     * Gson serializes the two private fields. The suppression covers the array being written in
     * Java but never read there.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    private static class ForgotPasswordParams
    {
        private final String mUsernameOrEmail;
        private final String[] mLocales;

        private ForgotPasswordParams(final String usernameOrEmail, final String[] locales)
        {
            mUsernameOrEmail = usernameOrEmail;
            mLocales = locales;
        }
    }
}
