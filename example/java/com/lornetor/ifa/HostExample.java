package com.lornetor.ifa;

import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import java.io.File;
import java.lang.reflect.Method;

import mirrorserver.MirrorServer;
import okio.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, run under Robolectric with {@code mvn -B test -Dtest=HostExample} ({@code -Dscript=FILE} plays another
 * script). AppHost plays the React Native host; this plays the JavaScript app, against the stand-in mirroring server
 * on loopback: over wss for mirroring, and over ws for the WebSocket module, which takes no pin. It prints every event
 * that JavaScript receives and the start of every script run in the web view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WebViewRecorder.class)
public class HostExample {
  private AppHost host;

  @Test
  public void run() throws Exception {
    AppHost.out = System.out;
    host = new AppHost();
    File script = new File(System.getProperty("script", "example/script.txt"));
    MirrorServer mirrorServer = new MirrorServer(script);
    String pin = mirrorServer.useTls();
    mirrorServer.start(0);
    MirrorServer echoServer = new MirrorServer(script);
    echoServer.start(0);
    System.out.println("[host] RCTInvisionWebview shown; mirroring server at " + mirrorServer.url() + ", pin " + pin
        + "; echo server at " + echoServer.url());
    try {
      webSocketModule(mirrorServer.url(), echoServer.url());
      mirroring(mirrorServer.url(), pin);
    } finally {
      mirrorServer.shutdown();
      echoServer.shutdown();
    }
  }

  private void webSocketModule(String wssUrl, String wsUrl) throws Exception {
    app("WebSocketInvision.connect(" + wssUrl + "), with no pin");
    host.webSocketModule.connect(wssUrl, new JavaOnlyArray("chat"), null);
    settle();

    app("WebSocketInvision.connect(" + wsUrl + ", [chat], {headers: {X-Client: example}})");
    host.webSocketModule.connect(wsUrl, new JavaOnlyArray("chat"),
        new JavaOnlyMap("headers", new JavaOnlyMap("X-Client", "example")));
    String id = host.awaitEvent("websocketOpen", "").getString("id");
    app("send, sendBinary and ping");
    host.webSocketModule.send("hello", id);
    host.webSocketModule.sendBinary(ByteString.encodeUtf8("binary hello").base64(), id);
    host.webSocketModule.ping(id);
    settle();
    app("close(1000, done), then send again");
    host.webSocketModule.close(1000, "done", id);
    host.awaitEvent("websocketClosed", id);
    host.webSocketModule.send("hello again", id);
    settle();
  }

  private void mirroring(String wssUrl, String pin) throws Exception {
    app("CustomWebViewModule.startMirroring(" + wssUrl + ", localhost, " + pin + ")");
    host.webViewModule.startMirroring(wssUrl, "localhost", pin);
    settle();
    String page = shadowOf(host.webView).getLastLoadedUrl();
    System.out.println("[web view] page loaded: " + page);
    if (page != null) {
      System.out.println("[page] mirroring.htmlLoaded()");
      Object mirroring = shadowOf(host.webView).getJavascriptInterface("mirroring");
      Method htmlLoaded = mirroring.getClass().getMethod("htmlLoaded");
      htmlLoaded.setAccessible(true);
      htmlLoaded.invoke(mirroring);
      settle();
    }
    app("CustomWebViewModule.onNavigationStateChange()");
    host.webViewModule.onNavigationStateChange();
    settle();
    app("CustomWebViewModule.onNavigationStateChange()");
    host.webViewModule.onNavigationStateChange();
    settle();
    app("CustomWebViewModule.stopMirroring()");
    host.webViewModule.stopMirroring();
    settle();
  }

  private static void app(String call) {
    System.out.println("[app] " + call);
  }

  /** Runs the main looper until half a second passes with no new event or script. */
  private void settle() throws InterruptedException {
    int seen = -1;
    while (seen != seen()) {
      seen = seen();
      for (int i = 0; i < 50; i++) {
        host.idle();
      }
    }
  }

  private static int seen() {
    return ShadowLog.getLogs().size() + AppHost.WebViewRecorder.scripts.size();
  }
}
