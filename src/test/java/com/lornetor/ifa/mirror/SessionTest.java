/*
 * Checks how Session, built from an AppHost's WebView, module and context, reacts to each command
 * type. Loading the library and then a project should raise mirrorReady, and later images, fonts
 * and projects should become page scripts. Type 1 should raise mirrorClosed, types 2 and 9 to 11
 * should only log, and 12 should be rejected.
 */
package com.lornetor.ifa.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lornetor.ifa.AppHost;

import java.util.List;

import okio.Buffer;
import okio.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Session's handling of each message type, with CustomWebViewModule as its listener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WebViewRecorder.class)
public class SessionTest {
  private AppHost host;
  private Session session;

  @Before
  public void setUp() {
    host = new AppHost();
    session = new Session(host.webView, host.webViewModule, host.context);
  }

  /**
   * Builds a binary message in the layout MirrorServer sends: the JSON, a newline, then the
   * payload bytes. Parsey parses it before the session sees it.
   */
  private void binary(String json, String payload) throws Exception {
    session.handleMessage(Parsey.parseBinary(
        new Buffer().writeUtf8(json).writeByte('\n').writeUtf8(payload).readByteString()));
  }

  private void text(String json) throws Exception {
    session.handleMessage(Parsey.parseText(json));
  }

  @Test
  public void afterReadyImagesFontsAndProjectsReachThePageAtOnce() throws Exception {
    binary("{\"command\":{\"type\":3}}", "var TrapezoidMirror = function () {};");
    // The test expects mirrorReady only once both this call and a project have happened.
    session.setLibraryLoaded();
    text("{\"command\":{\"type\":4,\"project\":{\"name\":\"Home\"}}}");
    host.awaitEvent("mirrorReady", "");

    // Clears the scripts recorded so far, so the checks below concern only the later messages.
    AppHost.WebViewRecorder.scripts.clear();
    binary("{\"command\":{\"type\":5,\"imageInfo\":{\"id\":\"image-2\",\"ext\":\"jpg\"}}}", "jpg");
    host.awaitScript("window[\"image-2\"].imageDataBase64=encode;");
    binary("{\"command\":{\"type\":6,\"fontInfo\":{\"hash\":\"font-2\"}}}", "ttf");
    // The font reaches the page as a Base64 string constant, and the expected text is built from
    // ByteString's Base64 of "ttf".
    host.awaitScript("const encode=\"" + ByteString.encodeUtf8("ttf").base64() + "\";window[\"font-2\"]");
    text("{\"command\":{\"type\":4,\"project\":{\"name\":\"Home, again\"}}}");
    host.awaitScript("const parsedProject = {\"name\":\"Home, again\"};");
    // The second project, sent after the page is ready, must not raise mirrorReady again.
    assertEquals(1, host.events("mirrorReady").size());
  }

  @Test
  public void disconnectTellsTheListenerAndServerEventsAreOnlyLogged() throws Exception {
    text("{\"command\":{\"type\":1}}");
    host.awaitEvent("mirrorClosed", "");

    text("{\"command\":{\"type\":2}}");
    text("{\"command\":{\"type\":9}}");
    text("{\"command\":{\"type\":10}}");
    text("{\"command\":{\"type\":11}}");
    host.idle();
    assertTrue(AppHost.WebViewRecorder.scripts.isEmpty());
    // The log lines follow the order the types were sent: 2, 9, 10, 11.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ReactNativeJS");
    assertEquals("Mirroring server client info complete", logs.get(0).msg);
    assertEquals("Mirroring server info event", logs.get(1).msg);
    assertEquals("Mirroring server heartbeat event", logs.get(2).msg);
    assertEquals("Mirroring server load complete", logs.get(3).msg);
    assertEquals(4, logs.size());
  }

  @Test(expected = IllegalArgumentException.class)
  public void anUnknownTypeIsRejected() throws Exception {
    text("{\"command\":{\"type\":12}}");
  }
}
