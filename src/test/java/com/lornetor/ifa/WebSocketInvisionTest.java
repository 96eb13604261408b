/*
 * Tests the WebSocket module against a MockWebServer peer on loopback. Each connect() queues one
 * upgrade response. Its listener records what the peer receives in order and hands over the
 * server-side socket. connect() then connects through the module and waits for websocketOpen to
 * get the socket id. That id is used for the later send, sendBinary, ping and close calls, and it
 * also filters the events awaited through AppHost.
 */
package com.lornetor.ifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mirrorserver.MirrorServer;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WebSocket module as CustomWebViewPackage creates it, with mockwebserver on loopback as the peer. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketInvisionTest {
  /**
   * A fresh server for each test, shut down in tearDown.
   */
  private final MockWebServer server = new MockWebServer();
  /** What the peer received: text, binary frames and closes, in order. */
  private final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
  /**
   * Filled on open, so a test can send frames from the server side to the module.
   */
  private final BlockingQueue<WebSocket> peer = new LinkedBlockingQueue<WebSocket>();
  private AppHost host;

  @Before
  public void setUp() {
    host = new AppHost();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private String url() {
    return MirrorServer.webSocketUrl(server);
  }

  private String connect() throws Exception {
    // The response is queued before connecting, because the mock server answers requests with its
    // queued responses in order.
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        peer.add(webSocket);
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        received.add(text);
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        received.add(bytes);
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        received.add("close " + code + " " + reason);
        // Answering the close with the same code and reason completes the closing handshake, which
        // the module needs before it reports websocketClosed.
        webSocket.close(code, reason);
      }
    }));
    // Subprotocols go as an array, and extra request headers are nested under the "headers" key.
    host.webSocketModule.connect(url(), new JavaOnlyArray("chat", "v2"),
        new JavaOnlyMap("headers", new JavaOnlyMap("X-Token", "abc")));
    // Empty text matches any websocketOpen that no earlier await has taken.
    return host.awaitEvent("websocketOpen", "").getString("id");
  }

  private Object nextReceived() throws InterruptedException {
    // Returns null after ten seconds, so the assertion fails instead of the test hanging.
    return received.poll(10, TimeUnit.SECONDS);
  }

  @Test
  public void connectSendsSubProtocolsAndHeadersAndReportsTheOpenSocket() throws Exception {
    String id = connect();

    assertFalse(id.isEmpty());
    RecordedRequest request = server.takeRequest();
    // The subprotocol list is joined with commas, so ["chat", "v2"] becomes "chat,v2".
    assertEquals("chat,v2", request.getHeader("Sec-WebSocket-Protocol"));
    assertEquals("abc", request.getHeader("X-Token"));
    // Origin is built from the server's host and port with the http scheme.
    assertEquals("http://" + server.getHostName() + ":" + server.getPort(), request.getHeader("origin"));
  }

  @Test
  public void framesGoBothWaysAndPingIsAnEmptyBinaryFrame() throws Exception {
    String id = connect();

    host.webSocketModule.send("hello", id);
    assertEquals("hello", nextReceived());
    host.webSocketModule.sendBinary(ByteString.encodeUtf8("bytes").base64(), id);
    assertEquals(ByteString.encodeUtf8("bytes"), nextReceived());
    host.webSocketModule.ping(id);
    // The peer sees a ping from the module as an empty binary frame, not as a control frame.
    assertEquals(ByteString.EMPTY, nextReceived());

    WebSocket serverSide = peer.poll(10, TimeUnit.SECONDS);
    serverSide.send("from the server");
    // The id is the filter text, so only this socket's message events match.
    JSONObject text = host.awaitEvent("websocketMessage", id);
    assertEquals(id, text.getString("id"));
    assertEquals("text", text.getString("type"));
    assertEquals("from the server", text.getString("data"));
    serverSide.send(ByteString.of((byte) 1, (byte) 2, (byte) 3));
    JSONObject binary = host.awaitEvent("websocketMessage", id);
    assertEquals("binary", binary.getString("type"));
    // Binary messages reach JavaScript with type "binary" and data as Base64.
    assertEquals("AQID", binary.getString("data"));
  }

  @Test
  public void closeWithTheOpenSocketsIdClosesIt() throws Exception {
    String id = connect();

    host.webSocketModule.close(1000, "bye", id);

    assertEquals("close 1000 bye", nextReceived());
    JSONObject closed = host.awaitEvent("websocketClosed", id);
    assertEquals(id, closed.getString("id"));
    assertEquals(1000, closed.getInt("code"));
  }

  @Test
  public void anUnknownIdOrAFailedConnectionGivesWebsocketFailed() throws Exception {
    // An id that has no socket gives websocketFailed carrying that id, not an exception.
    host.webSocketModule.send("hello", "no-such-id");
    JSONObject failed = host.awaitEvent("websocketFailed", "no-such-id");
    assertEquals("client is null", failed.getString("message"));

    server.enqueue(new MockResponse().setResponseCode(404));
    host.webSocketModule.connect(url(), null, null);
    // A 404 in place of the upgrade is reported through websocketFailed with OkHttp's message.
    host.awaitEvent("websocketFailed", "Expected HTTP 101 response but was '404 Client Error'");
  }
}
