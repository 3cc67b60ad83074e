package com.mivevex.shared.network;

import com.mivevex.shared.network.data.LocationModule;
import com.mivevex.shared.network.data.LoginModule;
import com.mivevex.shared.network.data.TagModule;
import com.mivevex.shared.network.data.UploadModule;
import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.mivevex.shared.util.BCLog;
import com.google.gson.reflect.TypeToken;
import proofofwork.ProofOfWorkHeader;
import proofofwork.ProofOfWorkSolver;

import java.io.File;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The API facilitates communication with backend servers and holds the modules a client uses.
 * 
 * use .initialize to create an instance, then reach the modules through getInstance(), e.g.
 * 
 * API.getInstance().upload
 * or
 * API.getInstance().tag
 */
public class API {

	/**
	 * Sets the initial information used in HTTP requests, particularly the appId and appSecret. Locally stored
	 * settings are read to determine which backend to use.
	 * 
	 * @param apiUser app id used for production and staging
	 * @param apiPassword app secret used for production and staging
	 */
	public static void initialize(String apiUser, String apiPassword) {
		API.apiUser = apiUser;
		API.apiPassword = apiPassword;

		ServerType serverType = getServerType();
		String devSubdomain = getDevSubdomain();
		// A DEV setting without a stored subdomain would otherwise build the host
		// "null.internal.example", because concatenating a null String yields "null".
		if ((serverType == ServerType.DEV) && (devSubdomain == null)) {
			// development mode with no subdomain specified
			logger.warn("Missing dev subdomain; default to prod server");
			// This fallback is not written back, so storage still says DEV and every initialize
			// repeats the warning.
			serverType = ServerType.PROD;
		}
		// The default branch also catches PROD, so an instance is always assigned here.
		switch (serverType) {
		case DEV:
			String devHost = devSubdomain + ".internal.example";
			logger.info("Using dev server at", devHost);
			instance = new API(devHost, "1", "<dev-app-secret>", true, null, null, null);
			break;
		case STAGING:
			String stagingUsername = getStagingHttpUsername();
			String stagingPassword = getStagingHttpPassword();
			String stagingWebappCookie = getStagingWebappCookie();
			logger.info("Using staging server at", "staging.internal.example", "with http auth username", stagingUsername, "webapp",
					stagingWebappCookie);
			instance = new API("staging.internal.example", API.apiUser, API.apiPassword, false, stagingUsername, stagingPassword,
					stagingWebappCookie);
			break;
		case PROD:
		default:
			String prodWebappCookie = getProdWebappCookie();
			logger.info("Using production server at", "mivevex.com", "webapp", prodWebappCookie);
			instance = new API("mivevex.com", API.apiUser, API.apiPassword, false, null, null, prodWebappCookie);
			break;
		}
	}

	/**
	 * The new instance and both stored values apply together, so the next initialize picks the
	 * same backend.
	 */
	public static void switchToProduction(String webAppCookie) {
		logger.info("Switching to production server at", "mivevex.com", "webapp", webAppCookie);
		// Clearing runs while the old instance is still current, so its host loses the client_id
		// cookie; the constructor then reads the cleared id for the new host.
		clearBackendClientId();
		instance = new API("mivevex.com", apiUser, apiPassword, false, null, null, webAppCookie);
		Platform.getStorage().putString("API.serverType", ServerType.PROD.name());
		Platform.getStorage().putString("API.prodWebappCookie", webAppCookie);
	}

	public static void switchToDev(String devSubdomain) {
		// Throws NullPointerException on a null subdomain before any state is changed.
		devSubdomain = devSubdomain.trim();
		String devHost = devSubdomain + ".internal.example";
		logger.info("Switching to dev server at", devHost);
		clearBackendClientId();
		instance = new API(devHost, "1", "<dev-app-secret>", true, null, null, null);
		Platform.getStorage().putString("API.serverType", ServerType.DEV.name());
		Platform.getStorage().putString("API.devSubdomain", devSubdomain);
	}

	public static void switchToStaging(String httpUsername, String httpPassword, String webappCookie) {
		httpUsername = httpUsername.trim();
		httpPassword = httpPassword.trim();
		logger.info("Switching to staging server at", "staging.internal.example", "with http auth username", httpUsername, "webapp",
				webappCookie);
		clearBackendClientId();
		instance = new API("staging.internal.example", apiUser, apiPassword, false, httpUsername, httpPassword, webappCookie);
		Platform.getStorage().putString("API.serverType", ServerType.STAGING.name());
		Platform.getStorage().putString("API.stagingHttpUsername", httpUsername);
		// Only the password goes to secure storage; username and cookie are stored as plain
		// strings.
		Platform.getStorage().putSecureString("API.stagingHttpPassword", httpPassword);
		Platform.getStorage().putString("API.stagingWebappCookie", webappCookie);
	}

	public static API getInstance() {
		return instance;
	}

	public static String getDevSubdomain() {
		return Platform.getStorage().getString("API.devSubdomain");
	}

	public static String getStagingHttpUsername() {
		return Platform.getStorage().getString("API.stagingHttpUsername");
	}

	public static String getStagingHttpPassword() {
		return Platform.getStorage().getSecureString("API.stagingHttpPassword");
	}

	public static String getProdWebappCookie() {
		return Platform.getStorage().getString("API.prodWebappCookie");
	}

	public static String getStagingWebappCookie() {
		return Platform.getStorage().getString("API.stagingWebappCookie");
	}

	public static ServerType getServerType() {
		String serverTypeString = Platform.getStorage().getString("API.serverType");
		if (serverTypeString == null) {
			serverTypeString = ServerType.PROD.name();
		}
		// Nothing stored means PROD; a stored name that matches no constant makes valueOf throw
		// IllegalArgumentException.
		return ServerType.valueOf(serverTypeString);
	}

	/**
	 * always used as the client_id (if present)
	 * 
	 * @return the stored backend client id, or null
	 */
	public static String getBackendClientId() {
		// The value is cached in memory, but while it is null every call reads storage again.
		if (backendClientId == null) {
			backendClientId = Platform.getStorage().getString("API.backendClientID");
		}

		return backendClientId;
	}

	/**
	 * Set the currently logged in user's backendClientId.
	 * 
	 * (pass null to set back to logged out state)
	 * 
	 * @param newBackendClientId the new client id, or null
	 */
	public static void setBackendClientId(String newBackendClientId) {
		// A change to a different non-null id is written; repeating the same non-null id is
		// skipped. A null current value always rewrites storage and the cookie, even when clearing
		// twice.
		if ((backendClientId == null) || !backendClientId.equals(newBackendClientId)) {
			backendClientId = newBackendClientId;

			Platform.getStorage().putString("API.backendClientID", backendClientId);

			// Before initialize there is no host, so only storage changes; the constructor sets
			// the cookie later.
			if (instance != null) {
				setClientCookie(backendClientId, instance.host);
			}
		}
	}

	public static void clearBackendClientId() {
		setBackendClientId(null);
	}

	private static void setClientCookie(String backendClientId, String cookieHost) {
		String cookieValue = (backendClientId != null) ? backendClientId : "";

		HttpCookie clientId = new HttpCookie("client_id", cookieValue);
		// The leading "." makes the cookie cover subdomains of the host as well.
		clientId.setDomain("." + cookieHost);
		clientId.setPath("/");
		clientId.setVersion(0);

		if (backendClientId != null) {
			HttpRequest.cookieManager.getCookieStore().add(null, clientId);
		} else {
			// HttpCookie equality uses name, domain and path, so the empty-valued cookie still
			// matches the stored one for removal.
			HttpRequest.cookieManager.getCookieStore().remove(null, clientId);
		}
	}

	/**
	 * These fields are set before the constructor body runs, so the modules get this while host,
	 * appId and the auth fields are still null.
	 */
	public final LoginModule login = new LoginModule(this);
	public final UploadModule upload = new UploadModule(this);
	public final LocationModule location = new LocationModule(this);
	public final TagModule tag = new TagModule(this);

	private static final BCLog logger = BCLog.API;
	/**
	 * volatile makes an instance replaced by a switch method visible to other threads reading
	 * getInstance.
	 */
	private static volatile API instance = null;
	private static String apiUser;
	private static String apiPassword;

	private static String backendClientId;

	// host ids of the two worker pools
	public static final String[] benderHostIds = { "node13-7.example", "node14-7.example", "node15-7.example",
			"node16-7.example", "node17-7.example", "node18-7.example", "node19-7.example", "node20-7.example",
			"node21-7.example", "node22-7.example", "node23-7.example", "node24-7.example", "node25-7.example",
			"node26-7.example", "node27-7.example", "node28-7.example", "node29-7.example", "node30-7.example",
			"node31-7.example", "node32-7.example", "node33-7.example", "node34-7.example", "node35-7.example" };
	public static final String[] zappappHostIds = { "app01-1.example", "app01-2.example", "app01-3.example",
			"app01-4.example", "app01-5.example", "app01-6.example", "app01-7.example", "app01-8.example",
			"app01-9.example", "app01-10.example", "app01-11.example", "app01-12.example", "app01-13.example",
			"app01-14.example", "app01-15.example", "app01-16.example", "app01-17.example", "app01-18.example",
			"app01-19.example", "app01-20.example", "app01-21.example", "app01-22.example", "app01-23.example",
			"app01-24.example" };

	private final String appId;
	private final String appSecret;

	/** Used for basic auth in HTTP requests. */
	private final String httpUsername;
	private final String httpPassword;

	private ProofOfWorkSolver sessionStore;

	/** Host for making requests (e.g. bandcamp.com) */
	private final String host;
	/** Whether requests should default to HTTP instead of HTTPS */
	private final boolean plainHttp;

	private API(String host, String appId, String appSecret, boolean plainHttp, String httpUsername, String httpPassword,
			String webappCookie) {
		this.host = host;
		this.plainHttp = plainHttp;
		this.appId = appId;
		this.appSecret = appSecret;
		this.httpUsername = httpUsername;
		this.httpPassword = httpPassword;

		sessionStore = new ProofOfWorkSolver();

		// An empty cookie counts as absent, so it removes bc_webapp instead of storing an empty
		// value.
		if ((webappCookie != null) && webappCookie.isEmpty()) {
			webappCookie = null;
		}

		HttpCookie webapp = new HttpCookie("bc_webapp", (webappCookie != null) ? webappCookie : "");
		// prepend a "." on the domain so the cookie also covers subdomains
		webapp.setDomain("." + host);
		webapp.setPath("/");
		webapp.setVersion(0);
		if (webappCookie == null) {
			HttpRequest.cookieManager.getCookieStore().remove(null, webapp);
		} else {
			HttpRequest.cookieManager.getCookieStore().add(null, webapp);
		}

		// Re-applies the stored client id to this host, as each backend has its own cookie domain.
		setClientCookie(getBackendClientId(), host);

		boolean isLocalProduction = Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT;
		BCLog.setEnabled(!(plainHttp || isLocalProduction));
	}

	public UploadModule getUpload() {
		return upload;
	}

	public void setSessionToken(String sessionToken) {
		if (sessionStore != null) {
			sessionStore.setHeader(sessionToken);
		}
	}

	/**
	 * sessionStore is always set by the constructor, so this never sees null.
	 */
	public ProofOfWorkHeader lookupSession(String url) {
		return sessionStore.buildHeader(url);
	}

	/** The host being used for this API instance */
	public String getHost() {
		return host;
	}

	/** The username to use for HTTP auth */
	public String getHttpUsername() {
		return httpUsername;
	}

	/** The password to use for HTTP auth */
	public String getHttpPassword() {
		return httpPassword;
	}

	public URL buildUrl(String path) {
		try {
			// Port -1 selects the scheme's default port. Module paths are relative, so the file
			// part gets its leading '/' here.
			return new URL(plainHttp ? "http" : "https", host, -1, path.startsWith("/") ? path : "/" + path);
		} catch (MalformedURLException e) {
			// This should never happen.
			// However, if it does, we probably shouldn't contine, so don't continue.
			throw new RuntimeException(e);
		}
	}

	private URL buildProtocolUrl(final String protocolUrl) {
		try {
			String url = protocolUrl;

			// check to see if it starts with a double slash (protocol-relative URL).
			// if we're on a dev server, use http:
			// otherwise, use https:
			int twoChars = 2;
			if ((url.length() >= twoChars) && url.substring(0, twoChars).equals("//")) {
				logger.debug("adding protocol", plainHttp ? "http:" : "https:");
				url = (plainHttp ? "http:" : "https:") + url;
			}

			return new URL(url);
		} catch (MalformedURLException e) {
			// This should never happen.
			// However, if it does, we probably shouldn't contine, so don't continue.
			throw new RuntimeException(e);
		}
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * @param <T> Object type to be represented from the returned JSON data
	 * @param path of the request
	 * @param type TypeToken used for deserialization
	 * @return the request instance
	 */
	public <T extends ErrorResponse> GsonRequest<T> createJsonRequest(String path, TypeToken<T> type) {
		GsonRequest<T> request = new GsonRequest<>(buildUrl(path), type);
		// Of the shown callers, only staging instances carry an HTTP username, so basic auth is
		// only added there.
		if (httpUsername != null) {
			request.setBasicAuth(httpUsername, httpPassword);
		}
		return request;
	}

	public <T extends ErrorResponse> GsonRequest<T> createProtocolJsonRequest(String url, TypeToken<T> type) {
		GsonRequest<T> request = new GsonRequest<>(this.buildProtocolUrl(url), type);
		if (httpUsername != null) {
			request.setBasicAuth(httpUsername, httpPassword);
		}
		return request;
	}

	public DownloadRequest createDownload(URL url, File file) {
		DownloadRequest request = new DownloadRequest(url, file);
		if (httpUsername != null) {
			request.setBasicAuth(httpUsername, httpPassword);
		}
		return request;
	}

	public enum ServerType {
		PROD, STAGING, DEV
	}
}
