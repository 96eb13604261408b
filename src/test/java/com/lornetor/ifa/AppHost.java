package com.lornetor.ifa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.lornetor.ifa.customwebview.CustomWebViewManager;
import com.lornetor.ifa.customwebview.CustomWebViewModule;
import com.lornetor.ifa.customwebview.CustomWebViewPackage;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the React Native host for the tests and the example: an activity and a context, the modules and the view
 * manager from CustomWebViewPackage, an RCTInvisionWebview created through the manager, its props applied, shown in
 * the activity. The events that JavaScript receives are read from the log that ReactContext's stand-in writes.
 */
public class AppHost {
  /** Where events and scripts are printed as they come; none in the tests. */
  public static PrintStream out;

  public final Activity activity;
  public final ReactApplicationContext context;
  public final CustomWebViewManager manager;
  public final CustomWebViewModule webViewModule;
  public final WebSocketInvision webSocketModule;
  public final WebView webView;

  private final Set<ShadowLog.LogItem> mEventsTaken =
      Collections.newSetFromMap(new IdentityHashMap<ShadowLog.LogItem, Boolean>());
  private int mEventsPrinted;

  public AppHost() {
    WebViewRecorder.scripts.clear();
    WebViewRecorder.focusRequests = 0;
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    context = new ReactApplicationContext(activity.getApplicationContext());
    context.onHostResume(activity);

    CustomWebViewPackage reactPackage = new CustomWebViewPackage();
    List<NativeModule> modules = reactPackage.createNativeModules(context);
    webViewModule = (CustomWebViewModule) modules.get(0);
    webSocketModule = (WebSocketInvision) modules.get(1);
    manager = (CustomWebViewManager) reactPackage.createViewManagers(context).get(0);

    webView = manager.createView(new ThemedReactContext(activity));
    manager.updateProperties(webView, new JavaOnlyMap("appCacheEnabled", true, "scalePageToFitViewport", true,
        "focusable", true, "focusableInTouchMode", true));
    activity.setContentView(webView);
  }

  /** The payloads of the events of that name that JavaScript has received so far. */
  public List<JSONObject> events(String name) throws JSONException {
    List<JSONObject> events = new ArrayList<JSONObject>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactContext.JS_EVENTS_TAG)) {
      if (isEvent(item, name)) {
        events.add(payload(item, name));
      }
    }
    return events;
  }

  private static boolean isEvent(ShadowLog.LogItem item, String name) {
    return item.msg.startsWith(name + " ");
  }

  private static JSONObject payload(ShadowLog.LogItem item, String name) throws JSONException {
    return new JSONObject(item.msg.substring(name.length() + 1));
  }

  /**
   * Runs the main looper until JavaScript receives an event of that name, with that text in its payload, that no
   * earlier call returned; returns its payload.
   */
  public JSONObject awaitEvent(String name, String text) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactContext.JS_EVENTS_TAG)) {
        if (isEvent(item, name) && item.msg.contains(text) && mEventsTaken.add(item)) {
          return payload(item, name);
        }
      }
      idle();
    }
    throw new AssertionError("no event " + name + " with " + text + " in 10 s");
  }

  /** Runs the main looper until a script containing that text is run in the web view; returns it. */
  public String awaitScript(String text) throws Exception {
    long deadline = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < deadline) {
      int index = scriptIndex(text);
      if (index >= 0) {
        return WebViewRecorder.scripts.get(index);
      }
      idle();
    }
    throw new AssertionError("no script with " + text + " in 10 s");
  }

  /** Where the first script containing the text stands among those run so far; -1 if none. */
  public static int scriptIndex(String text) {
    for (int i = 0; i < WebViewRecorder.scripts.size(); i++) {
      if (WebViewRecorder.scripts.get(i).contains(text)) {
        return i;
      }
    }
    return -1;
  }

  /** Runs the main looper for a moment, printing what came meanwhile when there is somewhere to print. */
  public void idle() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(10);
    if (out != null) {
      List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(ReactContext.JS_EVENTS_TAG);
      for (; mEventsPrinted < events.size(); mEventsPrinted++) {
        out.println("[JavaScript] event " + start(events.get(mEventsPrinted).msg));
      }
    }
  }

  private static String start(String text) {
    return text.length() > 160 ? text.substring(0, 160) + "... (" + text.length() + " characters)" : text;
  }

  /** Records, and prints, every script run in a web view, and counts the focus requests, which have no effect here. */
  @Implements(WebView.class)
  public static class WebViewRecorder extends ShadowWebView {
    public static final List<String> scripts = new CopyOnWriteArrayList<String>();
    public static int focusRequests;

    @Implementation
    protected boolean requestFocus(int direction, Rect previouslyFocusedRect) {
      focusRequests++;
      return false;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      if (out != null) {
        out.println("[web view] script: " + start(script));
      }
      super.evaluateJavascript(script, callback);
    }
  }
}
