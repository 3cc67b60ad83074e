/*
 * OAuth token response for the login calls, with a helper that turns the relative lifetime in
 * seconds into an absolute expiry time.
 */
package com.mivevex.shared.network.data;

import com.mivevex.shared.network.ErrorResponse;

import java.util.Date;

public class LoginResponse
        extends ErrorResponse
{
    public String tokenType;
    public long expiresIn;
    public String refreshToken;
    public String accessToken;

    /**
     * @return the estimated Date when this access token will expire.
     */
    public Date getExpirationDate()
    {
        // A zero or negative lifetime falls back to 3600 seconds. Example: expiresIn 7200 gives
        // now plus 7,200,000 ms. The count starts at this call, not when the token was issued.
        final long lifetime = expiresIn <= 0 ? 3600 : expiresIn;
        final long millisFromEpoch = (new Date().getTime()) + (1000 * lifetime);
        return new Date(millisFromEpoch);
    }
}
