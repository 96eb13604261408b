/*
 * Tests the view manager and the web view that AppHost creates through it. The WebViewRecorder
 * shadow counts focus requests, and Robolectric shadows give access to the clients, the alert
 * dialogs and the started activities. The tests cover the geolocation prompt and console handling
 * in the chrome client, the long-press event and its registration name, the emergency stop
 * command, the effect of props and touches, and the file chooser served by CustomWebViewModule's
 * picker.
 */
package com.lornetor.ifa.customwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.lornetor.ifa.AppHost;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.WebViewRecorder.class)
public class CustomWebViewManagerTest {
  private AppHost host;

  @Before
  public void setUp() {
    host = new AppHost();
  }

  @Test
  public void viewHasTheCustomClientsThatGrantGeolocationWhenAllowedAndSwallowConsoleMessages() throws Exception {
    assertTrue(host.webView instanceof CustomWebViewManager.CustomWebView);
    assertTrue(shadowOf(host.webView).getWebViewClient() instanceof CustomWebViewManager.CustomWebViewClient);
    assertTrue(host.webView.getSettings().getJavaScriptEnabled());

    WebChromeClient chromeClient = shadowOf(host.webView).getWebChromeClient();
    final Object[] answer = new Object[3];
    // The prompt does not answer at once. The callback stays untouched until the dialog's positive
    // button is clicked.
    chromeClient.onGeolocationPermissionsShowPrompt("https://design.test", new GeolocationPermissions.Callback() {
      @Override
      public void invoke(String origin, boolean allow, boolean retain) {
        answer[0] = origin;
        answer[1] = allow;
        answer[2] = retain;
      }
    });
    assertNull(answer[0]);
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs any work that the click posted to the main looper before the answer is checked.
    host.idle();
    // Allowing grants the requesting origin without retaining the choice.
    assertArrayEquals(new Object[] {"https://design.test", true, false}, answer);
    // Returning true marks the console message as handled, so it is not passed on to default
    // logging.
    assertTrue(chromeClient.onConsoleMessage(new ConsoleMessage("hi", "page.js", 1, ConsoleMessage.MessageLevel.LOG)));
  }

  @Test
  public void longPressSendsLongPressNativeBubbledAsOnLongPress() throws Exception {
    // The long click is consumed, and a longPressNative event with an empty payload is sent.
    assertTrue(shadowOf(host.webView).getOnLongClickListener().onLongClick(host.webView));
    assertEquals(0, host.awaitEvent("longPressNative", "").length());

    // The exported constants register the native event name under the bubbled prop name
    // onLongPress.
    Map<?, ?> longPress = (Map<?, ?>) host.manager.getExportedCustomBubblingEventTypeConstants().get("longPressNative");
    Map<?, ?> names = (Map<?, ?>) longPress.get("phasedRegistrationNames");
    assertEquals("onLongPress", names.get("bubbled"));
  }

  @Test
  public void emergencyStopDestroysTheViewAndOtherCommandsGoToTheBaseManager() {
    ShadowWebView shadow = shadowOf(host.webView);
    host.webView.setTag("page");

    // Command 3 triggers exactly one reload and does not destroy the view.
    host.manager.receiveCommand(host.webView, 3, null);
    assertEquals(1, shadow.getReloadInvocations());
    assertFalse(shadow.wasDestroyCalled());

    // The emergency stop clears the tag and the history and destroys the view. The reload count
    // stays at one, so it does not reload.
    host.manager.receiveCommand(host.webView, CustomWebViewManager.COMMAND_EMERGENCY_STOP, null);
    assertNull(host.webView.getTag());
    assertTrue(shadow.wasClearHistoryCalled());
    assertTrue(shadow.wasDestroyCalled());
    assertEquals(1, shadow.getReloadInvocations());
  }

  @Test
  public void propsAppliedByNameSetUpTheViewAndATouchAsksForFocus() {
    // These settings come from the manager's own setup and the props that AppHost applied by name.
    WebSettings settings = host.webView.getSettings();
    assertTrue(settings.getDomStorageEnabled());
    assertTrue(settings.getAllowFileAccess());
    assertTrue(settings.getLoadWithOverviewMode());
    assertTrue(settings.getUseWideViewPort());
    assertTrue(host.webView.isFocusable());
    assertTrue(host.webView.isFocusableInTouchMode());

    // Another focusable view takes focus first, so the web view starts without it.
    View other = new View(host.activity);
    other.setFocusableInTouchMode(true);
    host.activity.addContentView(other, new ViewGroup.LayoutParams(1, 1));
    other.requestFocus();
    assertFalse(host.webView.hasFocus());
    long now = SystemClock.uptimeMillis();
    // A move does not ask for focus, and only a down does. The shadow counts the request because
    // requestFocus has no effect there.
    host.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, 1, 0));
    assertEquals(0, AppHost.WebViewRecorder.focusRequests);
    host.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    assertEquals(1, AppHost.WebViewRecorder.focusRequests);
  }

  @Test
  public void fileChooserStartsAPickerAndHandsThePickedUrisToThePage() {
    WebChromeClient chromeClient = shadowOf(host.webView).getWebChromeClient();
    // A one-element array lets the anonymous callback hand its value back.
    final Uri[][] received = new Uri[1][];
    ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
      @Override
      public void onReceiveValue(Uri[] value) {
        received[0] = value;
      }
    };
    ShadowActivity activity = shadowOf(host.activity);

    // Multiple mode sets EXTRA_ALLOW_MULTIPLE, and the accept types pass through as
    // EXTRA_MIME_TYPES.
    assertTrue(chromeClient.onShowFileChooser(host.webView, callback, new Params(Params.MODE_OPEN_MULTIPLE)));
    ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    assertArrayEquals(new String[] {"image/*"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Uri first = Uri.parse("content://media/1");
    Uri second = Uri.parse("content://media/2");
    ClipData clipData = ClipData.newRawUri("picked", first);
    clipData.addItem(new ClipData.Item(second));
    Intent result = new Intent();
    result.setClipData(clipData);
    // The context forwards the result to the module, which registered itself as an activity event
    // listener.
    host.context.onActivityResult(host.activity, picker.requestCode, Activity.RESULT_OK, result);
    assertArrayEquals(new Uri[] {first, second}, received[0]);

    assertTrue(chromeClient.onShowFileChooser(host.webView, callback, new Params(Params.MODE_OPEN)));
    picker = activity.getNextStartedActivityForResult();
    assertFalse(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    // A single pick sent with setData gives a one-element array.
    host.context.onActivityResult(host.activity, picker.requestCode, Activity.RESULT_OK, new Intent().setData(first));
    assertArrayEquals(new Uri[] {first}, received[0]);

    assertTrue(chromeClient.onShowFileChooser(host.webView, callback, new Params(Params.MODE_OPEN)));
    picker = activity.getNextStartedActivityForResult();
    // A cancel with no data gives the page null.
    host.context.onActivityResult(host.activity, picker.requestCode, Activity.RESULT_CANCELED, null);
    assertNull(received[0]);

    // With no current activity, the chooser is refused and returns false.
    host.context.onHostResume(null);
    assertFalse(chromeClient.onShowFileChooser(host.webView, callback, new Params(Params.MODE_OPEN)));
  }

  private static class Params extends WebChromeClient.FileChooserParams {
    private final int mMode;

    Params(int mode) {
      mMode = mode;
    }

    @Override
    public int getMode() {
      return mMode;
    }

    @Override
    public String[] getAcceptTypes() {
      return new String[] {"image/*"};
    }

    @Override
    public boolean isCaptureEnabled() {
      return false;
    }

    @Override
    public CharSequence getTitle() {
      return null;
    }

    @Override
    public String getFilenameHint() {
      return null;
    }

    @Override
    public Intent createIntent() {
      return null;
    }
  }
}
