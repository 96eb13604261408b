/*
 * Bridges JavaScript to native WebSocket connections, one WebSocketClient per connection, and
 * reports each connection's lifecycle back to JavaScript as device events. connect builds a client
 * whose listener adds it to a shared map under its id once it opens, and removes it again on close
 * or failure. close, send, sendBinary and ping look the client up in that map by id. Problems
 * found on the native side, such as an unknown id or a send that throws, are reported through the
 * same websocketFailed event name the client's own failures use.
 */
package com.lornetor.ifa;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lornetor.ifa.websocket.WebSocketClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import okio.ByteString;

@ReactModule(name = "WebSocketInvision", hasConstants = false)
public final class WebSocketInvision extends ReactContextBaseJavaModule {

  /**
   * Holds only clients that have opened. Entries leave on a close or failure event, or when
   * close() returns normally.
   */
  private final Map<String, WebSocketClient> mWebSocketClients = new ConcurrentHashMap<String, WebSocketClient>();
  private ReactContext mReactContext;

  public WebSocketInvision(ReactApplicationContext reactContext) {
    super(reactContext);
    mReactContext = reactContext;
  }

  /**
   * Emits on RCTDeviceEventEmitter, so JavaScript receives these as global device events rather
   * than per-view events, and must use the id inside params to match a connection.
   */
  private void sendEvent(String eventName, WritableMap params) {
    mReactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  @Override
  public String getName() {
    return "WebSocketInvision";
  }

  @ReactMethod
  public void connect(String url, @Nullable ReadableArray protocols, @Nullable ReadableMap options)
          throws NoSuchAlgorithmException, KeyManagementException {
    // The client is not stored here. It reaches the map only in onWebsocketOpen, so a send,
    // sendBinary or ping issued before the open event finds no entry and produces a
    // websocketFailed event with "client is null".
    WebSocketClient webSocketClient = new WebSocketClient(null, null);
    webSocketClient.setListener(new WebSocketClient.WebSocketClientListener() {
      @Override public void onWebsocketOpen(WebSocketClient client, WritableMap event) {
        mWebSocketClients.put(client.id, client);
        sendEvent("websocketOpen", event);
      }

      @Override public void onWebsocketClosed(WritableMap event) {
        mWebSocketClients.remove(event.getString("id"));
        sendEvent("websocketClosed", event);
      }

      @Override public void onWebsocketFailed(WritableMap event) {
        mWebSocketClients.remove(event.getString("id"));
        notifyWebSocketFailed(event);
      }

      @Override public void onWebsocketMessage(WritableMap event, ByteString bytes) {
        // Binary frames reach JavaScript as base64 text in the same "data" field that text frames
        // use.
        event.putString("data", bytes.base64());
        sendEvent("websocketMessage", event);
      }

      @Override public void onWebsocketMessage(WritableMap event, String text) {
        event.putString("data", text);
        sendEvent("websocketMessage", event);
      }
    });

    // A null protocols array stays null instead of becoming an empty list.
    webSocketClient.connect(url, protocols == null ? null : protocols.toArrayList(), options);
  }

  /**
   * Close the WebSocket instance
   */
  @ReactMethod
  public void close(int code, String reason, String id) {
    // Clients are keyed by their id as a string
    WebSocketClient client = mWebSocketClients.get(String.valueOf(id));
    // An unknown id, including one already removed by a close or failure event, makes close a
    // silent no-op.
    if (client == null) {
      // WebSocket is already closed
      return;
    }

    try {
      client.close(code, reason);
      // The entry is removed only after close returns. If close throws, the error is logged and
      // the client stays in the map. A later removal of the same id by onWebsocketClosed changes
      // nothing.
      mWebSocketClients.remove(String.valueOf(id));
    } catch (Exception e) {
      FLog.e("ReactNative", "Could not close WebSocket connection for id " + id, e);
    }
  }

  @ReactMethod
  public void send(String message, String id) {
    WebSocketClient client = mWebSocketClients.get(id);
    // The failure event is emitted first, and removing an id that is absent changes nothing.
    if (client == null) {
      notifyWebSocketFailed(id, "client is null");
      mWebSocketClients.remove(id);
      return;
    }

    try {
      client.send(message);
    } catch (Exception e) {
      // A failed send is reported, but the client stays registered, so later sends to the same id
      // are still attempted.
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  @ReactMethod
  public void sendBinary(String base64String, String id) {
    WebSocketClient client = mWebSocketClients.get(id);
    if (client == null) {
      notifyWebSocketFailed(id, "client is null");
      mWebSocketClients.remove(id);
      return;
    }

    try {
      client.sendBinary(base64String);
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  /**
   * This overload is not a ReactMethod, so only Java code can call it, passing raw bytes instead
   * of base64 text.
   */
  public void sendBinary(ByteString byteString, String id) {
    WebSocketClient client = mWebSocketClients.get(id);
    if (client == null) {
      notifyWebSocketFailed(id, "client is null");
      mWebSocketClients.remove(id);
      return;
    }

    try {
      client.sendBinary(byteString);
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  @ReactMethod
  public void ping(String id) {
    WebSocketClient client = mWebSocketClients.get(id);
    if (client == null) {
      notifyWebSocketFailed(id, "web socket client is null");
      mWebSocketClients.remove(id);
      return;
    }

    try {
      client.ping();
    } catch (Exception e) {
      notifyWebSocketFailed(id, e.getMessage());
    }
  }

  /**
   * Wraps an id and a reason into a map with keys id and message, then emits it as
   * websocketFailed.
   */
  private void notifyWebSocketFailed(String id, String message) {
    WritableMap params = Arguments.createMap();
    params.putString("id", id);
    params.putString("message", message);
    notifyWebSocketFailed(params);
  }

  private void notifyWebSocketFailed(WritableMap params) {
    sendEvent("websocketFailed", params);
  }
}
