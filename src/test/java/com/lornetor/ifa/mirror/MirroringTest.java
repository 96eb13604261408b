/*
 * Runs mirroring end to end. AppHost hosts the modules and the recorded web view, and MirrorServer
 * plays example/script.txt over TLS. The pin returned by useTls is passed to startMirroring. The
 * tests check the client info sent first, the files written under the app's files directory, the
 * page that is loaded, and the order of scripts once the page reports it is loaded. They also
 * check that a wrong pin fails before any message reaches the server.
 */
package com.lornetor.ifa.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.lornetor.ifa.AppHost;
import com.lornetor.ifa.mirror.javascripting.DefaultFont;
import com.lornetor.ifa.mirror.javascripting.DefaultHtml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import mirrorserver.MirrorServer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Mirroring driven from CustomWebViewModule, against the stand-in mirroring server over wss, playing example/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WebViewRecorder.class)
public class MirroringTest {
  private AppHost host;
  private MirrorServer server;
  private String pin;

  @Before
  public void setUp() throws Exception {
    host = new AppHost();
    server = new MirrorServer(new File("example/script.txt"));
    // useTls runs before start and returns the pin the client must match.
    pin = server.useTls();
    // Port 0 takes a free port, and url() reports the one in use.
    server.start(0);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void mirroringLoadsTheLibraryRendersTheProjectOnceReadyAndStops() throws Exception {
    host.webViewModule.startMirroring(server.url(), "localhost", pin);

    // The first message the server receives is the client info under "command": type 2, the device
    // model and library version 10.
    JSONObject clientInfo = new JSONObject((String) server.received.poll(10, TimeUnit.SECONDS)).getJSONObject("command");
    assertEquals(Build.MODEL, clientInfo.getString("clientName"));
    assertEquals(2, clientInfo.getInt("type"));
    assertEquals(10, clientInfo.getInt("libraryVersion"));

    // The selection is the script's last line: all that comes before it has been handled.
    host.awaitScript("mirror.updateSelectedPageArtboard(\"p1\", \"a1\")");
    assertTrue(host.awaitScript("mirror.applyProposal(").contains("{\"name\":\"Home screen, proposed\"}"));
    File mirroring = new File(host.context.getFilesDir(), "mirroring");
    assertEquals(DefaultHtml.html, read(new File(mirroring, "mirror.html")));
    assertEquals(read(new File("example/mirror.js")), read(new File(mirroring, "mirror.js")));
    // The web view loads the written mirror.html by its file URI.
    assertEquals(new File(mirroring, "mirror.html").toURI().toString(), shadowOf(host.webView).getLastLoadedUrl());

    // Nothing renders before the page says its library is loaded.
    host.webViewModule.onNavigationStateChange();
    // Without htmlLoaded, a navigation state change renders nothing.
    host.idle();
    assertEquals(-1, AppHost.scriptIndex("mirror.render()"));
    assertEquals(-1, AppHost.scriptIndex("mirror.loadImages("));

    ((Session.LibraryJavascriptInterface) shadowOf(host.webView).getJavascriptInterface("mirroring")).htmlLoaded();
    host.webViewModule.onNavigationStateChange();
    assertEquals(0, host.awaitEvent("mirrorReady", "").length());
    host.awaitScript("mirror.render()");

    // The indices follow the recorded order. The library comes first, then the project, the
    // script's font, the default font, the image, and the render last.
    int library = AppHost.scriptIndex("var mirror = new MirrorClass();");
    int project = AppHost.scriptIndex("const parsedProject = {\"name\":\"Home screen\",\"pages\":[{\"id\":\"p1\"");
    int defaultFont = AppHost.scriptIndex("window[\"OpenSans\"].fontDataBase64=encode");
    int font = AppHost.scriptIndex("window[\"font-1\"].fontDataBase64=encode");
    byte[] png = Files.readAllBytes(new File("example/image.png").toPath());
    // The image script embeds the Base64 of example/image.png.
    int image = AppHost.scriptIndex("const encode='" + ByteString.of(png).base64() + "'; window[\"image-1\"].imageDataBase64");
    int render = AppHost.scriptIndex("mirror.render()");
    assertTrue(library >= 0 && library < project && project < font && font < defaultFont && defaultFont < image
        && image < render);
    assertTrue(AppHost.WebViewRecorder.scripts.get(defaultFont).contains(DefaultFont.DefaultBase64));

    // A navigation state change renders again; ready is sent once.
    AppHost.WebViewRecorder.scripts.clear();
    host.webViewModule.onNavigationStateChange();
    host.awaitScript("mirror.render()");
    // Rendering again does not send a second mirrorReady.
    assertEquals(1, host.events("mirrorReady").size());

    host.webViewModule.stopMirroring();
    host.awaitEvent("mirrorClosed", "");
  }

  @Test
  public void aWrongPinGivesMirrorFailed() throws Exception {
    host.webViewModule.startMirroring(server.url(), "localhost", "AAAAAAAAAAAAAAAAAAAAAAAAAAA");

    host.awaitEvent("mirrorFailed", "Certificate is invalid for the SSL connection");
    // A failed pin check means not even the client info reaches the server.
    assertTrue(server.received.isEmpty());
  }
}
