/*
 * Robolectric tests of the network API layer, both driven through the `API` singleton. The first
 * test checks that URLs are built from the server type and DEV subdomain saved in platform
 * storage, and that switching to staging or production changes the host. The second starts a small
 * local HTTP server and checks two things: a success body is parsed into the requested type, and
 * an error body becomes a `GsonErrorResponseException`. Both tests write storage first and then
 * call `API.initialize`, so changed settings only count after the next initialize.
 */
package com.mivevex.shared.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.reflect.TypeToken;
import com.mivevex.shared.network.data.HelloResponse;
import com.mivevex.shared.network.exception.GsonErrorResponseException;
import com.mivevex.shared.platform.Platform;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class APITest {
  private HttpServer server;

  /**
   * Only the second test starts a server, so `server` stays null for the first. `stop(0)` frees
   * the port with no delay.
   */
  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  @Test
  public void urlsFollowTheStoredServerType() {
    Platform.getStorage().putString("API.serverType", "DEV");
    Platform.getStorage().putString("API.devSubdomain", "stub");
    API.initialize("id", "secret");
    assertEquals("http://stub.internal.example/api/artistapp/2/status",
        API.getInstance().buildUrl("api/artistapp/2/status").toString());

    API.switchToStaging("user ", "pass", "cookie");
    assertEquals("https://staging.internal.example/oauth_login",
        API.getInstance().buildUrl("oauth_login").toString());
    assertEquals("pass", API.getStagingHttpPassword());

    // `initialize` runs again after the switch. The leading slash in "/oauth_token" is expected to
    // yield a single slash in the URL.
    API.switchToProduction(null);
    API.initialize("id", "secret");
    assertEquals("https://mivevex.com/oauth_token", API.getInstance().buildUrl("/oauth_token").toString());

    // DEV without a subdomain falls back to production.
    Platform.getStorage().putString("API.serverType", "DEV");
    Platform.getStorage().putString("API.devSubdomain", null);
    API.initialize("id", "secret");
    assertEquals("mivevex.com", API.getInstance().getHost());
  }

  @Test
  public void answersAreParsedAndErrorsRaised() throws Exception {
    // Port 0 lets the system choose a free port, which is read back below.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Both answers are sent with status 200. The test therefore expects errors to be detected
      // from the JSON fields, not from the HTTP status.
      String body = exchange.getRequestURI().getPath().equals("/hello")
          ? "{\"hello\": \"hi there\", \"error\": false}"
          : "{\"error_type\": \"bad_request\", \"error_message\": \"no such fan\"}";
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
    Platform.getStorage().putString("API.serverType", "DEV");
    Platform.getStorage().putString("API.devSubdomain", "stub");
    API.initialize("id", "secret");
    // The root has no scheme. It relies on the DEV settings stored just above, which the first
    // test shows produce http URLs.
    String root = "//127.0.0.1:" + server.getAddress().getPort();

    HelloResponse hello = API.getInstance()
        .createProtocolJsonRequest(root + "/hello", TypeToken.get(HelloResponse.class)).call();
    assertEquals("hi there", hello.getHello());

    try {
      API.getInstance().createProtocolJsonRequest(root + "/fan", TypeToken.get(HelloResponse.class)).call();
      // Reached only if `call` returns normally instead of throwing.
      fail("error answer accepted");
    } catch (GsonErrorResponseException e) {
      assertEquals("bad_request", e.getError());
      assertEquals("no such fan", e.getErrorMessage());
    }
  }
}
