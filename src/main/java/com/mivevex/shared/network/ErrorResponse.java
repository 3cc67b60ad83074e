/*
 * Gson-mapped error body in which "error" or "error_type" fills mError. A non-"false" error string
 * or a non-empty validation list counts as an error, and getErrorMessage picks the most specific
 * text present.
 */
package com.mivevex.shared.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ErrorResponse {
    @SerializedName(value="error", alternate="error_type")
    private String mError;
    private String mErrorDescription;
    private String mErrorMessage;
    private String mException;

    private List<Object> mValidationErrors;

    public boolean isError() {
        return mError != null && !"false".equals(mError) || mValidationErrors != null && !mValidationErrors.isEmpty();
    }

    public String getError() {
        return mError;
    }

    /**
     * Prefers the message, then the description, then the exception. An error of "true" alone
     * gives a generic text; otherwise the raw error string, possibly null, is returned.
     */
    public String getErrorMessage() {
        if (mErrorMessage != null) {
            return mErrorMessage;

        } else if (mErrorDescription != null) {
            return mErrorDescription;

        } else if (mException != null) {
            return mException;

        } else if ("true".equals(mError)) {
            return "Unknown server error";

        } else {
            return mError;
        }
    }
}
