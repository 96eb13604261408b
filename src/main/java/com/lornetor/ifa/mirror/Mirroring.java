/*
 * Connects a WebView-backed mirroring session to a websocket server and routes traffic between
 * them. setupMirroring builds a Session bound to the WebView and a WebSocketClient for the given
 * host and fingerprint, registers a callback object, then connects with a single subprotocol. Once
 * the socket opens, a client-info command is sent as JSON. Binary frames are split by Parsey into
 * header text and body, text frames are wrapped whole, and both go to Session.handleMessage. Close
 * and failure events go to the MirroringListener. onNavigationStateChange and disconnect do
 * nothing until setupMirroring has created the session and client.
 */
package com.lornetor.ifa.mirror;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.lornetor.ifa.mirror.messaging.ClientInfo;
import com.lornetor.ifa.mirror.messaging.Command;
import com.lornetor.ifa.mirror.messaging.MessageBinary;
import com.lornetor.ifa.mirror.messaging.MessageJson;
import com.lornetor.ifa.websocket.WebSocketClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import okio.ByteString;

public final class Mirroring {

    public interface MirroringListener {
        public void onMirrorReady();
        public void onMirrorClosed();
        public void onMirrorFailed(WritableMap params);
    }
    /**
     * May be null; every socket callback here checks it before use, and the same reference is
     * handed to the Session.
     */
    private MirroringListener listener;

    ReactApplicationContext reactContext;

    Gson gson;
    Session session;
    WebSocketClient client;

    public Mirroring(MirroringListener listener, ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        this.gson = new Gson();
        this.listener = listener;
    }

    public void setupMirroring(WebView webView, String websocketUrl, String host, String fingerprint) throws NoSuchAlgorithmException, KeyManagementException {
        // A new Session and client replace any earlier ones on each call, so incoming messages
        // always reach the latest Session.
        session = new Session(webView, listener, reactContext);
        client = new WebSocketClient(host, fingerprint);
        client.setListener(new WebSocketClient.WebSocketClientListener() {
            @Override
            public void onWebsocketOpen(WebSocketClient webSocket, WritableMap params) {
                // The client-info command is the first thing written after the socket opens.
                sendClient();
            }

            @Override
            public void onWebsocketClosed(WritableMap params) {
                Log.v("ReactNativeJS", "onWebsocketClosed");
                if (listener != null) {
                    listener.onMirrorClosed();
                }
            }

            @Override
            public void onWebsocketFailed(WritableMap params) {
                Log.v("ReactNativeJS", "onWebsocketFailed");
                if (listener != null) {
                    listener.onMirrorFailed(params);
                }
            }

            @Override
            public void onWebsocketMessage(WritableMap params, ByteString bytes) {
                // Parse errors, and exceptions thrown by the Session, including unknown message
                // types, are logged and not rethrown, so the frame is dropped.
                try {
                    Log.v("ReactNativeJS", "receiving something");
                    MessageBinary message = Parsey.parseBinary(bytes);
                    Log.v("ReactNativeJS", "message type: " + message.getMessageType());
                    session.handleMessage(message);
                } catch (Exception e) {
                    Log.e("ReactNativeJS", e.getMessage(), e);
                }
            }

            @Override
            public void onWebsocketMessage(WritableMap params, String text) {
                try {
                    Log.v("ReactNativeJS", "receiving something");
                    MessageJson message = Parsey.parseText(text);
                    Log.v("ReactNativeJS", "message type: " + message.getMessageType());
                    session.handleMessage(message);
                } catch (Exception e) {
                    Log.e("ReactNativeJS", e.getMessage(), e);
                }
            }
        });

        // The subprotocol list is passed along with a null third argument to connect.
        ArrayList<Object> protocols = new ArrayList<Object>();
        protocols.add("invision-mirroring-v1");
        client.connect(websocketUrl, protocols, null);
    }

    /**
     * Wraps a ClientInfo carrying the device model and two fixed integers in a Command and sends
     * its Gson JSON as a text frame; it relies on client already being assigned.
     */
    void sendClient() {
        Command<ClientInfo> command = new Command<ClientInfo>();
        command.command = new ClientInfo(Build.MODEL, 2, 10);
        client.send(gson.toJson(command));
    }

    public void onNavigationStateChange() {
        if (session != null) {
            session.onNavigationStateChange();
        }
    }

    public void disconnect() {
        if (client != null) {
            // Status 1000 is the WebSocket normal-closure code.
            client.close(1000, "User disconnected");
        }
    }
}
