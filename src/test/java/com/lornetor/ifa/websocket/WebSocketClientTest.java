/*
 * Checks WebSocketClient against OkHttp's mockwebserver and MirrorServer: which sub-protocols and
 * headers reach the handshake, how the default Origin follows the URL, and when a certificate pin
 * lets wss open. A listener turns open, close and failure callbacks into strings in a shared
 * queue, which the pin tests poll for up to ten seconds. The handshake tests read the request the
 * server recorded instead.
 */
package com.lornetor.ifa.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mirrorserver.MirrorServer;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of WebSocketClient that the WebSocket module and mirroring rest on. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
  /** What the client told its listener: "open", "failed MESSAGE" or "closed". */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

  /**
   * The listener records only open, close and failure, and both message callbacks are empty
   * because no test here reads messages.
   */
  private WebSocketClient client(String host, String fingerprint) {
    WebSocketClient client = new WebSocketClient(host, fingerprint);
    client.setListener(new WebSocketClient.WebSocketClientListener() {
      @Override
      public void onWebsocketOpen(WebSocketClient client, WritableMap payload) {
        events.add("open");
      }

      @Override
      public void onWebsocketClosed(WritableMap payload) {
        events.add("closed");
      }

      @Override
      public void onWebsocketFailed(WritableMap payload) {
        events.add("failed " + payload.getString("message"));
      }

      @Override
      public void onWebsocketMessage(WritableMap payload, String text) {
      }

      @Override
      public void onWebsocketMessage(WritableMap payload, ByteString bytes) {
      }
    });
    return client;
  }

  /**
   * Accepts one upgrade and connects a client with no host or pin. It returns the request the
   * server saw, or null if none arrives within ten seconds. The server is shut down even when
   * connect throws.
   */
  private RecordedRequest handshake(ArrayList<Object> protocols, JavaOnlyMap options) throws Exception {
    MockWebServer server = new MockWebServer();
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
    }));
    try {
      client(null, null).connect(MirrorServer.webSocketUrl(server), protocols, options);
      return server.takeRequest(10, TimeUnit.SECONDS);
    } finally {
      server.shutdown();
    }
  }

  @Test
  public void onlyTrimmedSubProtocolsWithoutCommasAreSent() throws Exception {
    // Of chat, a blank, "a,b" and " v2 ", only chat and v2 should survive: blanks and entries with
    // commas are dropped, the rest trimmed and joined by a bare comma.
    RecordedRequest request = handshake(new ArrayList<Object>(Arrays.asList("chat", " ", "a,b", " v2 ")), null);
    assertEquals("chat,v2", request.getHeader("Sec-WebSocket-Protocol"));

    // When no entry survives, the header is expected to be absent, not empty.
    request = handshake(new ArrayList<Object>(Arrays.asList(" ", "a,b")), null);
    assertNull(request.getHeader("Sec-WebSocket-Protocol"));
  }

  @Test
  public void headersThatAreNotStringsAreDroppedAndACallersOriginReplacesTheDefault() throws Exception {
    // X-Count holds an Integer, so it should be dropped rather than sent as "2".
    JavaOnlyMap headers = new JavaOnlyMap("origin", "https://app.test", "X-Token", "abc", "X-Count", 2);
    RecordedRequest request = handshake(null, new JavaOnlyMap("headers", headers));

    // A single origin value shows the caller's origin replaced the default instead of joining it.
    assertEquals(Arrays.asList("https://app.test"), request.getHeaders().values("origin"));
    assertEquals("abc", request.getHeader("X-Token"));
    assertNull(request.getHeader("X-Count"));
  }

  @Test
  public void defaultOriginFollowsSchemeAndPort() throws Exception {
    // invoke(null, ...) below only works because getDefaultOrigin is static; it is private, so
    // reflection reaches it.
    Method origin = WebSocketClient.class.getDeclaredMethod("getDefaultOrigin", String.class);
    origin.setAccessible(true);

    assertEquals("https://design.test/", origin.invoke(null, "wss://design.test/mirror"));
    assertEquals("http://design.test:8080", origin.invoke(null, "ws://design.test:8080/mirror"));
    assertEquals("https://design.test:8443", origin.invoke(null, "https://design.test:8443"));
  }

  /** Connects over wss to a server showing leaf, then pinned, pinned to pinned; returns the first event. */
  private String connectShowing(HeldCertificate leaf, HeldCertificate pinned) throws Exception {
    MockWebServer server = new MockWebServer();
    // The server presents leaf followed by pinned, so the pinned certificate is always in the
    // chain the client sees.
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf, pinned.certificate()).build()
        .sslSocketFactory(), false);
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
    }));
    String pin = MirrorServer.pin(pinned.certificate());
    try {
      client("localhost", pin).connect(MirrorServer.webSocketUrl(server), null, null);
      // BlockingQueue.poll gives null if no event arrives within ten seconds.
      return events.poll(10, TimeUnit.SECONDS);
    } finally {
      server.shutdown();
    }
  }

  @Test
  public void aPinnedCertificateInTheChainCountsOnlyWhenItSignedTheLeaf() throws Exception {
    // certificateAuthority(0) makes pinned a CA that can sign leaf certificates but no
    // intermediate CAs.
    HeldCertificate pinned = new HeldCertificate.Builder().commonName("design").certificateAuthority(0).build();
    // Self-signed under the pinned certificate's name, so it names that one as its issuer
    HeldCertificate unsigned = new HeldCertificate.Builder().commonName("design").addSubjectAlternativeName("localhost")
        .build();
    // A matching issuer name alone must not satisfy the pin.
    assertTrue(connectShowing(unsigned, pinned).startsWith("failed"));

    HeldCertificate signed = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(pinned)
        .build();
    assertEquals("open", connectShowing(signed, pinned));
  }

  @Test
  public void overWssOnlyTheMatchingPinOpens() throws Exception {
    MirrorServer server = new MirrorServer(new File("example/script.txt"));
    String pin = server.useTls();
    server.start(0);
    try {
      client("localhost", pin).connect(server.url(), null, null);
      assertEquals("open", events.poll(10, TimeUnit.SECONDS));

      // A pin that does not match the server's certificate should fail.
      client("localhost", "AAAAAAAAAAAAAAAAAAAAAAAAAAA").connect(server.url(), null, null);
      assertTrue(events.poll(10, TimeUnit.SECONDS).startsWith("failed"));

      // Discards whatever the first two clients reported, so the next poll reads only the third
      // client's event.
      events.clear();
      client(null, null).connect(server.url(), null, null);
      // With no pin, the server's self-signed certificate should be refused with exactly this
      // message.
      assertEquals("failed Certificate is invalid for the SSL connection", events.poll(10, TimeUnit.SECONDS));
    } finally {
      server.shutdown();
    }
  }
}
