/*
 * Holds the mirroring state of one WebView and turns decoded messages into JavaScript run inside
 * it. handleMessage builds a script object for each message and then dispatches on its numeric
 * type. Rendering needs both a library and a project. A library message saves HTML and JS files
 * and loads the HTML, the page then calls mirroring.htmlLoaded, and that sets libraryLoaded. A
 * project message or a navigation change then calls attemptRender. Image and font scripts are
 * queued in lists that are replayed on every render, and after the first render they are also
 * injected as they arrive.
 */
package com.lornetor.ifa.mirror;

import android.hardware.Camera;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.lornetor.ifa.mirror.javascripting.DefaultFont;
import com.lornetor.ifa.mirror.javascripting.FontJavascripted;
import com.lornetor.ifa.mirror.javascripting.FontMarshall;
import com.lornetor.ifa.mirror.javascripting.IJavascripted;
import com.lornetor.ifa.mirror.javascripting.JavascriptingFactory;
import com.lornetor.ifa.mirror.javascripting.LibraryLoadJavascripted;
import com.lornetor.ifa.mirror.javascripting.ProjectJavascripted;
import com.lornetor.ifa.mirror.javascripting.RenderJavascripted;
import com.lornetor.ifa.mirror.messaging.IMirrorMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class Session {
    WebView webView;
    LibraryLoadJavascripted libraryLoad;
    ProjectJavascripted project;
    List<IJavascripted> imagesToLoad;
    List<IJavascripted> fontsToLoad;
    JavascriptingFactory factory;
    private Mirroring.MirroringListener listener;
    private ReactApplicationContext reactContext;

    boolean libraryLoaded = false;
    boolean projectLoaded = false;

    static class LibraryJavascriptInterface {
        private Session session;

        LibraryJavascriptInterface(Session session) {
            this.session = session;
        }

        @JavascriptInterface
        public void htmlLoaded() {
            Log.v("ReactNativeJS", "Library load notification received");
            this.session.setLibraryLoaded();
        }
    }

    public Session(WebView webView,  Mirroring.MirroringListener listener, ReactApplicationContext reactContext) {
        this.listener = listener;
        this.reactContext = reactContext;
        factory = new JavascriptingFactory();
        imagesToLoad = new ArrayList<IJavascripted>();
        fontsToLoad = new ArrayList<IJavascripted>();
        this.webView = webView;
        this.webView.addJavascriptInterface(new LibraryJavascriptInterface(this), "mirroring");
    }

    /**
     * Depends on libraryLoad having been stored by handleLibraryLoadEvent before the page was
     * loaded. It does not render by itself, so drawing waits for the next project message or
     * navigation change.
     */
    public void setLibraryLoaded() {
        evaluateJavascript(libraryLoad.getInline());
        libraryLoaded = true;
    }

    public void onNavigationStateChange() {
        attemptRender();
    }

    /**
     * The factory runs for every message, including types that ignore its result. Types 3 and 4
     * are cast, so the factory must return the matching subclass for them. Any type outside 0 to
     * 11 throws, and Mirroring logs the exception.
     */
    public void handleMessage(IMirrorMessage message) throws JSONException {
        Integer messageType = message.getMessageType();
        IJavascripted javascripter = factory.getJavascripterFromType(message, this.reactContext);

        switch(messageType) {
            case 0:
                break;
            case 1:
                handleDisconnectEvent();
                break;
            case 2:
                handleClientInfo();
                break;
            case 3:
                handleLibraryLoadEvent((LibraryLoadJavascripted) javascripter);
                break;
            case 4:
                handleProjectEvent((ProjectJavascripted) javascripter);
                break;
            case 5:
                handleImageEvent(javascripter);
                break;
            case 6:
                handleFontEvent(javascripter);
                break;
            case 7:
                handleProposalEvent(javascripter);
                break;
            case 8:
                handleSelectEvent(javascripter);
                break;
            case 9:
                handleServerInfo();
                break;
            case 10:
                handleServerHeartbeat();
                break;
            case 11:
                handleServerLoadEvent();
                // The camera probe only adds a log line; it does not change the session.
                if (isCameraUsedByApp()) {
                    Log.v("ReactNativeJS", "WARNING: CAMERA IS STILL ON!");
                }
                break;
            default:
                throw new IllegalArgumentException("Javascripting Factory -> Unknown Type");
        }
    }

    /**
     * Returns until both a project and the library page exist. Otherwise it runs, in order, the
     * project script, fonts, images and the render call. The default font is queued only before
     * the first render, so it is not added twice. Queued items are never removed, so later calls
     * replay all of them. onMirrorReady fires once, on the first completed pass.
     */
    private void attemptRender() {
        if (project == null || !libraryLoaded) {
            return;
        }

        evaluateJavascript(project.getChunked());
        if (!projectLoaded) {
            setupDefaultFont();
        }
        injectFonts();
        injectImages();
        render();
        if (!projectLoaded) {
            projectLoaded = true;
            listener.onMirrorReady();
        }
    }

    private void setupDefaultFont() {
        FontMarshall marshall = new FontMarshall("OpenSans");
        FontJavascripted fontJavascripted = new FontJavascripted(marshall, DefaultFont.DefaultBase64);

        synchronized (fontsToLoad) {
            fontsToLoad.add(fontJavascripted);
        }
    }

    private void handleImageEvent(IJavascripted javascripter) throws JSONException {
        synchronized (imagesToLoad) {
            imagesToLoad.add(javascripter);
        }

        // Before the first render the image only waits in the queue. After that, the whole queue
        // is replayed, earlier images included.
        if (projectLoaded) {
            injectImages();
        }
    }

    private void handleFontEvent(IJavascripted javascripter) throws JSONException {
        synchronized (fontsToLoad) {
            fontsToLoad.add(javascripter);
        }

        if (projectLoaded) {
            injectFonts();
        }
    }

    private void handleDisconnectEvent() {
        listener.onMirrorClosed();
    }

    private void handleClientInfo() {
        Log.v("ReactNativeJS", "Mirroring server client info complete");
    }

    private void handleServerLoadEvent() {
        Log.v("ReactNativeJS", "Mirroring server load complete");
    }

    private void handleServerHeartbeat() {
        Log.v("ReactNativeJS", "Mirroring server heartbeat event");
    }

    private void handleServerInfo() {
        Log.v("ReactNativeJS", "Mirroring server info event");
    }

    private void handleSelectEvent(IJavascripted javascripter) {
        evaluateJavascript(javascripter.getInline());
    }

    private void handleProposalEvent(IJavascripted javascripter) {
        evaluateJavascript(javascripter.getInline());
    }

    /**
     * After the first render, a new project only re-runs its chunked script, without replaying
     * fonts or images or rendering again.
     */
    private void handleProjectEvent(ProjectJavascripted javascripted) throws JSONException {
        project = javascripted;
        if (projectLoaded) {
            evaluateJavascript(project.getChunked());
        } else {
            attemptRender();
        }
    }

    private void handleLibraryLoadEvent(final LibraryLoadJavascripted javascripted) {
        // Stored right away, not inside the posted task, so setLibraryLoaded can read it once the
        // page reports back. If saving fails, the IOException is only logged, libraryLoaded stays
        // false and nothing is ever rendered.
        this.libraryLoad = javascripted;
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File htmlFile = javascripted.saveHtml();
                    javascripted.saveJs();
                    Log.v("ReactNativeJS", "htmlFile.toURI().toString() " + htmlFile.toURI().toString());
                    webView.loadUrl(htmlFile.toURI().toString());
                } catch (IOException e) {
                    Log.e("ReactNativeJS", e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Each font adds its inline script and then its chunked script, in queue order. The lock is
     * held only while the scripts are posted.
     */
    private void injectFonts() {
        synchronized (fontsToLoad) {
            for (final IJavascripted font : fontsToLoad) {
                evaluateJavascript(font.getInline());
                evaluateJavascript(font.getChunked());
            }
        }
    }

    private void injectImages() {
        synchronized (imagesToLoad) {
            for (final IJavascripted image : imagesToLoad) {
                evaluateJavascript(image.getInline());
                evaluateJavascript(image.getChunked());
            }
        }
    }

    private void render() {
        evaluateJavascript(new RenderJavascripted().getInline());
    }

    /**
     * Posts to the WebView's thread, where WebView calls must run. Posted tasks run in the order
     * they were posted, which keeps the project, font, image and render scripts in sequence. The
     * empty callback discards the result.
     */
    private void evaluateJavascript(final String js) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                    }
                });
            }
        });
    }

    /**
     * Opens and at once releases the default camera. A RuntimeException from open is taken to mean
     * the camera is already held.
     */
    private boolean isCameraUsedByApp(){
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (RuntimeException e){
            return true;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
        return false;
    }
}
