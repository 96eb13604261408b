/*
 * Extends the community WebView manager to register a React Native view named RCTInvisionWebview
 * with extra commands, props and events. createViewInstance builds the view through the parent. It
 * then installs a chrome client that prompts for geolocation, hands file choosing to
 * CustomWebViewModule and swallows console messages. It also adds a long-press listener whose
 * event the exported constants map to the onLongPress prop. The manager reaches that module
 * through the CustomWebViewPackage set on it, so setPackage and the package's module creation must
 * both happen before any file chooser request. receiveCommand adds an emergency stop that destroys
 * the view and passes every other command to the parent.
 */
package com.lornetor.ifa.customwebview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = CustomWebViewManager.REACT_CLASS)
public class CustomWebViewManager extends RNCWebViewManager {
  protected static final String REACT_CLASS = "RCTInvisionWebview";

  // Emergency stop command
  public static final int COMMAND_EMERGENCY_STOP = 666;

  private CustomWebViewPackage mPackage;
  private WebView mWebView;

  protected static class CustomWebView extends RNCWebView {
    public CustomWebView(ThemedReactContext reactContext) {
      super(reactContext);
    }
  }

  protected static class CustomWebViewClient extends  RNCWebViewClient {

  }

  @Override
  public void receiveCommand(WebView view, int commandId, @Nullable ReadableArray args) {
    if(commandId == COMMAND_EMERGENCY_STOP) {
      Log.v("ReactNativeJS", "Attempting emergency stop");

      // The tag is cleared and history, child views and displayed content are wiped before
      // destroy. The return keeps the parent from handling this command on a destroyed view.
      view.setTag(null);

      view.clearHistory();
      view.removeAllViews();
      view.clearView();
      view.destroy();
      return;
    }

    super.receiveCommand(view, commandId, args);
  }

  @Override
  protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
    // The parent calls this factory, so each view it builds is a CustomWebView.
    return new CustomWebView(reactContext);
  }

  @Override
  protected WebView createViewInstance(ThemedReactContext reactContext) {
    WebView webView = super.createViewInstance(reactContext);

    // Replaces any chrome client set during super.createViewInstance, so only these three
    // overrides plus WebChromeClient defaults apply to this view.
    webView.setWebChromeClient(new WebChromeClient() {

      @Override
      public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which identifies the pressed button, and only Allow grants access. The third
            // argument, false, means the answer is not remembered, so the origin's next request
            // prompts again.
            callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE,  false);
          }
        };
        // Because the dialog is not cancelable, back presses and outside touches do not dismiss
        // it, and a button press is needed before the callback is invoked.
        new AlertDialog.Builder(webView.getContext())
          .setMessage(origin + " wants to use your location")
          .setPositiveButton("Allow", answer)
          .setNegativeButton("Deny", answer)
          .setCancelable(false)
          .show();
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Needs setPackage to have run and the package's createNativeModules to have created the
        // module.
        return getModule().startPhotoPickerIntent(filePathCallback, fileChooserParams);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Returning true marks each console message as handled, so the WebView does not log it
        // itself.
        return true;
      }
    });

    // Create Custom Long Press event
    final WebView wv = webView;
    // Final copies let the anonymous listener capture them. The event is addressed to the view's
    // React tag, taken from getId.
    final ThemedReactContext context = reactContext;
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        WritableMap event = Arguments.createMap();
        context.getJSModule(RCTEventEmitter.class).receiveEvent(wv.getId(), "longPressNative", event);
        // Returning true consumes the long press, so no other long-click handling runs.
        return true;
      }
    });

    // This static call turns on remote debugging for every WebView in the process, and it runs
    // again for each view created.
    WebView.setWebContentsDebuggingEnabled(true);
    // Only the most recently created view is kept, so getWebView returns that one when several
    // exist.
    mWebView = webView;
    return webView;
  }

  @Override
  protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
    // Overrides the parent's emitter setup. CustomWebViewClient adds nothing to RNCWebViewClient.
    view.setWebViewClient(new CustomWebViewClient());
  }

  public CustomWebViewPackage getPackage() {
    return mPackage;
  }

  public void setPackage(CustomWebViewPackage mPackage) {
    this.mPackage = mPackage;
  }

  public WebView getWebView() {
    return mWebView;
  }

  public CustomWebViewModule getModule() {
   return this.mPackage.getModule();
  }

  @Nullable
  @Override
  public Map getExportedCustomBubblingEventTypeConstants() {
    // Registers longPressNative as a bubbling event delivered to the onLongPress prop in
    // JavaScript.
    return MapBuilder.builder()
      .put(
        "longPressNative",
        MapBuilder.of(
          "phasedRegistrationNames",
          MapBuilder.of("bubbled", "onLongPress")))
      .build();
  }

  @ReactProp(name = "appCacheEnabled")
  public void setAppCacheEnabled(WebView view, boolean enabled) {

    // A false value leaves the settings as they were, so turning the prop off does not undo an
    // earlier true.
    if (enabled) {
      String cachePath = view.getContext().getCacheDir().getAbsolutePath();
      WebSettings settings = view.getSettings();
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setAppCachePath(cachePath);
      settings.setCacheMode(WebSettings.LOAD_DEFAULT);
      settings.setAppCacheEnabled(true);
      settings.setAllowFileAccess(true);
      settings.setLoadWithOverviewMode(true);
    }
  }

  @ReactProp(name = "scalePageToFitViewport")
  public void setScalePageToFitViewport(WebView webView, boolean scale) {
    // As with appCacheEnabled, false changes nothing, so an earlier true stays in effect.
    if (scale) {
      // Initial scale is given in percent. Together with overview mode and a wide viewport, the
      // page starts zoomed out to fit the view.
      webView.setInitialScale(1);
      WebSettings settings = webView.getSettings();
      settings.setLoadWithOverviewMode(true);
      settings.setUseWideViewPort(true);
    }
  }

  @ReactProp(name = "focusable")
  public void setFocusable(final WebView view, final boolean focusable) {
    view.setFocusable(focusable);
  }

  @ReactProp(name = "focusableInTouchMode")
  public void setFocusableInTouchMode(final WebView view, final boolean focusableInTouchMode) {
    view.setFocusableInTouchMode(focusableInTouchMode);

    // Each prop update installs a new listener that replaces the previous one, even when
    // focusableInTouchMode is false.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
          // Focus is requested on press and release only when the view lacks it.
          if (!view.hasFocus()) {
             view.requestFocus();
          }
        }

        // Returning false lets the WebView still process the touch normally.
        return false;
      }
    });
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
