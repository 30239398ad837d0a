/*
 * Checks RemoteExecutor against a local com.sun.net.httpserver server. GET, form POST and JSON
 * POST responses go through a JsonHandler, whose operations are applied to the content provider,
 * and error statuses and connection failures come out as HandlerException. startServer opens a
 * fresh server on a free port before each test and stopServer stops it. Because the server answers
 * with the JSON it was given, a test chooses what the handler parses by what it puts in the URI
 * query or the body. ManufactureHandler turns that JSON's names into manufacturer inserts, and
 * rows counts the results.
 */
package com.torbenia.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;

import com.raltefen.provider.QualityValveContract.ValveManufacture;
import com.sun.net.httpserver.HttpServer;
import com.torbenia.core.service.JsonHandler.HandlerException;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RemoteExecutorTest {
  /**
   * Resolver of the Robolectric application, used for both applying and querying rows.
   */
  private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
  /**
   * A listener with no overrides, compared by identity in getAppliesTheJsonBodyToTheProvider.
   */
  private final RemoteService.ServiceListner listener = new RemoteService.ServiceListner() {};
  private HttpServer server;
  private String base;
  /**
   * Written on the server's handler thread and read by the test thread, hence volatile.
   */
  private volatile String lastBody;
  private volatile String lastType;

  /** Turns {"names":[...]} into inserts of valve manufacturers. */
  static class ManufactureHandler extends JsonHandler {
    /**
     * The listener postApply received, which stays null until postApply runs.
     */
    RemoteService.ServiceListner applied;

    ManufactureHandler() {
      super("com.raltefen.provider");
    }

    @Override
    public ArrayList<ContentProviderOperation> parse(String json, ContentResolver resolver,
        RemoteService.ServiceListner listner) throws HandlerException {
      ArrayList<ContentProviderOperation> ops = new ArrayList<>();
      try {
        // Each entry of the names array becomes one insert, so Acme and Brand give two operations.
        JSONArray names = new JSONObject(json).getJSONArray("names");
        for (int i = 0; i < names.length(); i++) {
          ops.add(ContentProviderOperation.newInsert(ValveManufacture.CONTENT_URI)
              .withValue(ValveManufacture.MANUFACTURE, names.getString(i)).build());
        }
      } catch (JSONException e) {
        // A malformed body or a missing names array becomes a HandlerException carrying the
        // JSONException.
        throw new HandlerException("bad json", e);
      }
      return ops;
    }

    @Override
    public void postApply(RemoteService.ServiceListner listner) {
      applied = listner;
    }
  }

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /status/NNN answers NNN; any other path answers 200 with the JSON in its query, or, for a
    // POST without one, the names it was sent as JSON.
    server.createContext("/", exchange -> {
      // The request body and content type are recorded before the reply so tests can assert what
      // was sent.
      String path = exchange.getRequestURI().getPath();
      lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      lastType = exchange.getRequestHeaders().getFirst("Content-Type");
      // substring(8) drops the /status/ prefix, so /status/409 answers 409.
      int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
      String query = exchange.getRequestURI().getQuery();
      // A non-200 status answers {}; a 200 answers the decoded query, or the request body when
      // there is no query.
      byte[] body = (status != 200 ? "{}" : query != null ? query : lastBody)
          .getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(status, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /**
   * The pooling client createDefault() builds, but for plain http only: createDefault() fails
   * under Robolectric, whose android-all holds an older org.apache.http.conn.ssl.
   */
  private RemoteExecutor executor() {
    // Only the http scheme is registered, and waiting for a pooled connection is capped at 5000
    // ms.
    return new RemoteExecutor(HttpClients.custom().setConnectionManager(
        new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
        .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(5000).build())
        .build(),
        resolver);
  }

  private URI uri(String path, String json) throws Exception {
    // The multi-argument URI constructor quotes the braces and quotes in the JSON query, and the
    // server's getQuery() returns it decoded.
    return new URI("http", null, "127.0.0.1", server.getAddress().getPort(), path, json, null);
  }

  private int rows(String name) {
    // Counts rows whose manufacturer equals the name exactly, passed as a selection argument.
    try (Cursor c = resolver.query(ValveManufacture.CONTENT_URI, null,
        ValveManufacture.MANUFACTURE + "=?", new String[] {name}, null)) {
      return c.getCount();
    }
  }

  @Test
  public void getAppliesTheJsonBodyToTheProvider() throws Exception {
    ManufactureHandler handler = new ManufactureHandler();
    // The JSON in the query comes back as the body, so each name is inserted once and postApply
    // receives the same listener.
    executor().executeGet(uri("/valves", "{\"names\":[\"Acme\",\"Brand\"]}"), handler, listener);
    assertEquals(1, rows("Acme"));
    assertEquals(1, rows("Brand"));
    assertSame(listener, handler.applied);
  }

  @Test
  public void postsSendFormAndUtf8JsonAndApplyInChunks() throws Exception {
    ManufactureHandler handler = new ManufactureHandler();
    ArrayList<NameValuePair> form = new ArrayList<>();
    form.add(new BasicNameValuePair("user", "tech one"));
    // The form is URL-encoded, with the space as +, and the response is the query's JSON, so Form
    // is inserted.
    executor().executePost(uri("/login", "{\"names\":[\"Form\"]}"), handler, form, listener);
    assertEquals("user=tech+one", lastBody);
    assertEquals(1, rows("Form"));

    // Five operations in chunks of two: the last chunk holds one.
    handler.setBatchChunk(2);
    JSONObject json = new JSONObject().put("names",
        new JSONArray().put("Válvula").put("C2").put("C3").put("C4").put("C5"));
    // With no query, the server echoes the posted JSON, so the handler parses exactly what was
    // sent.
    executor().executePostJson(URI.create(base + "/sync"), handler, json, listener);
    // Checked as a prefix because a charset may follow the media type.
    assertTrue(lastType.startsWith("application/json"));
    assertEquals(json.toString(), lastBody);
    // Válvula arriving intact shows the body was UTF-8 both on the way out and on the way back.
    for (String name : new String[] {"Válvula", "C2", "C3", "C4", "C5"}) {
      assertEquals(name, 1, rows(name));
    }
  }

  @Test
  public void errorStatusesBecomeHandlerExceptions() throws Exception {
    RemoteExecutor executor = executor();
    // Each status must yield a message containing the paired text, and 500 is checked only by its
    // number.
    String[][] cases = {{"400", "BAD_AUTH"}, {"401", "UNAUTHORIZED"}, {"403", "FORBIDDEN"},
        {"409", "CONFLICT"}, {"500", "500"}};
    for (String[] c : cases) {
      try {
        executor.executeGet(URI.create(base + "/status/" + c[0]), new ManufactureHandler(), listener);
        fail(c[0]);
      } catch (HandlerException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
      }
    }
    // After the server stops, the connection itself fails, and that too must come out as a
    // HandlerException.
    server.stop(0);
    try {
      executor.executeGet(URI.create(base + "/valves"), new ManufactureHandler(), listener);
      fail("no server");
    } catch (HandlerException expected) {
      // the connection failure is reported as a HandlerException
    }
  }
}
