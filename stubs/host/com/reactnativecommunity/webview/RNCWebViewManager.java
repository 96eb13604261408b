// Stand-in for react-native-webview's RNCWebViewManager (built on React Native's runtime, which can't run on a
// JVM): the members CustomWebViewManager calls or overrides, over Android's own WebView.
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import javax.annotation.Nullable;

public class RNCWebViewManager extends ViewManager<WebView> {
  public static final int COMMAND_GO_BACK = 1;
  public static final int COMMAND_GO_FORWARD = 2;
  public static final int COMMAND_RELOAD = 3;
  public static final int COMMAND_STOP_LOADING = 4;

  protected static class RNCWebView extends WebView {
    public RNCWebView(ThemedReactContext reactContext) {
      super(reactContext);
    }
  }

  /**
   * An empty client, unlike react-native-webview's, which sends page load events to JavaScript.
   */
  protected static class RNCWebViewClient extends WebViewClient {
  }

  @Override
  public String getName() {
    return "RNCWebView";
  }

  protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
    return new RNCWebView(reactContext);
  }

  @Override
  protected WebView createViewInstance(ThemedReactContext reactContext) {
    RNCWebView webView = createRNCWebViewInstance(reactContext);
    webView.getSettings().setJavaScriptEnabled(true);
    return webView;
  }

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
    view.setWebViewClient(new RNCWebViewClient());
  }

  /**
   * Only the four navigation commands act here, and any other id does nothing;
   * react-native-webview also handles commands such as injectJavaScript.
   */
  @Override
  public void receiveCommand(WebView root, int commandId, @Nullable ReadableArray args) {
    switch (commandId) {
      case COMMAND_GO_BACK:
        root.goBack();
        break;
      case COMMAND_GO_FORWARD:
        root.goForward();
        break;
      case COMMAND_RELOAD:
        root.reload();
        break;
      case COMMAND_STOP_LOADING:
        root.stopLoading();
        break;
    }
  }
}
