/*
 * Supplies the header and login flag that each application API request carries, plus an optional
 * admin impersonation parameter, from one lazily created shared instance. Its values come from
 * platform storage and configuration when that instance is first built.
 */
package network.api;

import com.mivevex.shared.network.HttpRequest;
import com.mivevex.shared.network.Login;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.StringUtils;

import java.util.HashMap;

/**
 * This is the single spot for getting request headers used by the application.
 */
public class RequestHeaders {

    //=========================================================================================
    // Static Members
    //=========================================================================================
    private static RequestHeaders instance;

    //=========================================================================================
    // Instance Members
    //=========================================================================================
    private String impersonateFan;
    private final String platform;
    private final int buildNumber;
    private final String appVersion;

    //=========================================================================================
    // Methods
    //=========================================================================================
    private RequestHeaders() {
        // Read once at construction and not reassigned here, so a value stored later is not seen
        // by this instance.
        this.impersonateFan = Platform.getStorage().getString("admin_impersonate_fan");

        platform = Platform.getConfiguration().getOperatingSystem() == Configuration.OperatingSystem.Android ?
                "a" : "i";
        buildNumber = Platform.getConfiguration().getVersionCode();
        appVersion = Platform.getConfiguration().getVersionName();
    }

    /**
     * Adds the stored fan only when it is non-empty, into whatever map the caller passes, such as
     * a request body, and returns this for chaining.
     */
    public RequestHeaders addImpersonation(HashMap<String, Object> headers) {
        if (!StringUtils.isNullOrEmpty(this.impersonateFan)) {
            headers.put("admin_impersonate_fan", this.impersonateFan);
        }
        return this;
    }

    public RequestHeaders applyHeaders(HttpRequest request) {
        // The header value is the configured version name, and the login flag reflects the login
        // state at the moment of the call.
        request.addHeader("X-Requested-With", this.appVersion);
        request.setRequiresLogin(Login.getInstance().isLoggedIn());
        return this;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two instances.
     */
    public static synchronized RequestHeaders getInstance() {
        if (null == instance) {
            instance = new RequestHeaders();
        }
        return instance;
    }
}
