/*
 * Links JavaScript to the native side of the web view. The three mirroring React methods pass
 * straight to one Mirroring object, and its ready, closed and failed callbacks come back to
 * JavaScript as device events. The web view's file chooser is handled by launching a content
 * picker and giving the picked URIs to the stored callback when the activity result arrives.
 * setPackage must be called before startMirroring, because the web view is reached through the
 * package's manager.
 */
package com.lornetor.ifa.customwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lornetor.ifa.mirror.Mirroring;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

@ReactModule(name = CustomWebViewModule.MODULE_NAME)
public class CustomWebViewModule extends ReactContextBaseJavaModule
    implements ActivityEventListener, Mirroring.MirroringListener {
  protected static final String MODULE_NAME = "CustomWebViewModule";

  /**
   * Tags the picker launch so that onActivityResult can ignore results for any other request.
   */
  private static final int PICKER_REQUEST_CODE = 1;

  private CustomWebViewPackage mPackage;
  /**
   * Holds the callback of the chooser that is waiting for an answer. A new picker launch replaces
   * it, and it is cleared once answered.
   */
  private ValueCallback<Uri[]> mFilePathCallback;
  private final Mirroring mMirroring;

  public CustomWebViewModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // Without this registration the picker result would never reach onActivityResult.
    reactContext.addActivityEventListener(this);
    mMirroring = new Mirroring(this, reactContext);
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  public CustomWebViewPackage getPackage() {
    return mPackage;
  }

  public void setPackage(CustomWebViewPackage mPackage) {
    this.mPackage = mPackage;
  }

  public boolean startPhotoPickerIntent(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return false;
    }

    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    String[] acceptTypes = fileChooserParams.getAcceptTypes();
    if (acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty()) {
      intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
    }
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
        fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

    // Stored before the activity starts, so the result can find it.
    mFilePathCallback = filePathCallback;
    activity.startActivityForResult(intent, PICKER_REQUEST_CODE);
    return true;
  }

  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    // Also drops a second result for a request that has already been answered.
    if (requestCode != PICKER_REQUEST_CODE || mFilePathCallback == null) {
      return;
    }

    // Stays null when the picker is cancelled or returns no data, and the page gets null.
    Uri[] results = null;
    if (resultCode == Activity.RESULT_OK && data != null) {
      ClipData clipData = data.getClipData();
      // A multiple pick arrives as ClipData, so two items give a two-element array. A single pick
      // arrives in getData instead.
      if (clipData != null) {
        results = new Uri[clipData.getItemCount()];
        for (int i = 0; i < results.length; i++) {
          results[i] = clipData.getItemAt(i).getUri();
        }
      } else if (data.getData() != null) {
        results = new Uri[] {data.getData()};
      }
    }

    mFilePathCallback.onReceiveValue(results);
    // Cleared after the one answer, so a repeated result is ignored by the check above.
    mFilePathCallback = null;
  }

  @ReactMethod
  public void startMirroring(String url, String host, String fingerprint)
      throws NoSuchAlgorithmException, KeyManagementException {
    // Throws a NullPointerException if setPackage has not been called yet.
    mMirroring.setupMirroring(mPackage.getManager().getWebView(), url, host, fingerprint);
  }

  @ReactMethod
  public void onNavigationStateChange() {
    mMirroring.onNavigationStateChange();
  }

  @ReactMethod
  public void stopMirroring() {
    mMirroring.disconnect();
  }

  @Override
  public void onMirrorReady() {
    sendEvent("mirrorReady", Arguments.createMap());
  }

  @Override
  public void onMirrorClosed() {
    sendEvent("mirrorClosed", Arguments.createMap());
  }

  @Override
  public void onMirrorFailed(WritableMap params) {
    sendEvent("mirrorFailed", params);
  }

  /**
   * Events go out through RCTDeviceEventEmitter. Ready and closed carry an empty map.
   */
  private void sendEvent(String eventName, WritableMap params) {
    getReactApplicationContext()
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }
}
