/*
 * Wraps an OkHttp WebSocket for a React Native bridge, pinning the server certificate by
 * fingerprint and relaying socket events as WritableMaps tagged with this instance's id. For TLS
 * connections the pin is checked three times: by the trust manager during the handshake, by the
 * hostname verifier, and again in onOpen against the handshake's peer certificates. The socket
 * field is set only after onOpen passes, so send, sendBinary and ping report a failure, and close
 * does nothing, until then. Set the listener before calling connect, because events raised while
 * it is null are built and dropped.
 */
package com.lornetor.ifa.websocket;

import android.util.Base64;
import android.util.Log;

import com.facebook.common.logging.FLog;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Proxy for OkHttp Websocket client.
 */
public class WebSocketClient {
    /**
     * Assigned only in onOpen after the pin check passes. It stays null before that and whenever
     * the check fails.
     */
    private WebSocket socket;
    private final String tag = "ReactNativeJS";
    private String socketIsNullMessage = "okhttp client is null";
    private String certificateInvalidMessage = "Certificate is invalid for the SSL connection";
    /**
     * A random UUID per instance, put under "id" in every map handed to the listener so events
     * from several clients can be told apart.
     */
    public String id;
    /**
     * Only tested for null in checkServerTrusted; the connection target comes from the url given
     * to connect.
     */
    private String host;
    /**
     * Compared, after trimming and ignoring case, with the URL-safe, unpadded Base64 of the SHA-1
     * digest of a certificate's encoded bytes.
     */
    private String fingerPrint;
    /**
     * The single receiver of all events; while it is null, events are built and discarded.
     */
    private WebSocketClientListener _listener;

    /**
     * Text and binary messages arrive through separate overloads, with the raw data passed beside
     * the map. Only the text map also carries the data under "data".
     */
    public interface WebSocketClientListener {
        void onWebsocketOpen(WebSocketClient client, WritableMap payload);
        void onWebsocketClosed(WritableMap payload);
        void onWebsocketFailed(WritableMap payload);
        void onWebsocketMessage(WritableMap payload, String text);
        void onWebsocketMessage(WritableMap payload, ByteString bytes);
    }

    public WebSocketClient(String host, String fingerPrint) {
        this.id = UUID.randomUUID().toString();
        this._listener = null;
        this.host = host;
        this.fingerPrint = fingerPrint;
    }

    public void setListener(WebSocketClientListener listener) {
        this._listener = listener;
    }

    /**
     * Trust rests on the fingerprint pin alone: a chain is accepted when the pinned certificate is
     * its leaf or signed it, directly or through the certificates between them. A missing host or
     * fingerprint notifies the listener and rejects the handshake.
     */
    private X509TrustManager getTrusted() {
        return new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkClientTrusted(
                    X509Certificate[] certs, String authType) {
            }

            @Override
            public void checkServerTrusted(
                    X509Certificate[] certs, String authType) throws CertificateException {
                // The listener is notified here before the throw, and again through onFailure when
                // OkHttp aborts the handshake.
                if (host == null || fingerPrint == null) {
                    closeAndFail(certificateInvalidMessage);
                    throw new CertificateException(certificateInvalidMessage);
                }
                if (!matchesPinnedCertificate(certs)) {
                    throw new CertificateException(certificateInvalidMessage);
                }
            }
        };
    }

    /**
     * The leaf or an intermediate may match, but only when each certificate before it is signed by
     * the next one. A null fingerprint or chain never matches.
     */
    private boolean matchesPinnedCertificate(Certificate[] certs) throws CertificateEncodingException {
        if (fingerPrint == null || certs == null) {
            return false;
        }
        // Trace for a chain [leaf, intermediate, root] where only the root matches. The leaf
        // misses and is verified with the intermediate's key. The intermediate misses and is
        // verified with the root's key. The root matches, so true is returned. Any failed verify
        // ends the search with false, and an empty array falls through to false.
        for (int i = 0; i < certs.length; i++) {
            if (validateCertificate(certs[i].getEncoded())) {
                return true;
            }
            try {
                if (i + 1 < certs.length) {
                    // The last certificate has no successor, so it is only compared and never
                    // verified.
                    certs[i].verify(certs[i + 1].getPublicKey());
                }
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
        return false;
    }

    // Compares the certificate's SHA-1 fingerprint with the pinned one
    Boolean validateCertificate(byte[] cert) {
        // A 20-byte SHA-1 digest encodes to 27 Base64 characters without padding. The flags lack
        // NO_WRAP, so the Android encoder may end the text with a line break, which the trim calls
        // below remove.
        String theBase64 = hashAndBase64Encode(cert, Base64.NO_PADDING | Base64.URL_SAFE);
        Log.v(tag, "fingerprint: " + fingerPrint);
        Log.v(tag, "theBase64: " + theBase64);
        // fingerPrint must be non-null here; case is ignored and surrounding whitespace dropped on
        // both sides.
        if (!fingerPrint.trim()
                        .equalsIgnoreCase(theBase64.trim())
                        ) {
            Log.v(tag, "fingerprint " + fingerPrint + " does not match cert " + theBase64);
            return false;
        }
        return true;
    }

    String hashAndBase64Encode(byte[] input, int flags) {
        byte[] certificateSha1HashBytes = sha1Hash(input);
        return Base64.encodeToString(certificateSha1HashBytes, flags);
    }

    /**
     * Digests the whole array. If SHA-1 is unavailable, the listener receives failed and closed
     * events and the caller gets null.
     */
    byte[] sha1Hash(byte[] input) {

        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(input, 0, input.length);
            return sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            closeAndFail(e.getMessage());
            return null;
        }
    }

    private SSLContext createSSLContext() throws NoSuchAlgorithmException, KeyManagementException {
        Log.v(tag, "createSSLContext");
        // Sockets from this context use the trust manager from getTrusted in place of the
        // platform's default chain validation.
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, new TrustManager[]{
                getTrusted()
        }, new SecureRandom());
        return sslContext;
    }

    private HostnameVerifier createHostNameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                try {
                    // The hostname argument is not consulted. The verifier passes when the
                    // session's peer chain matches the pin under the same rules as the trust
                    // manager.
                    return matchesPinnedCertificate(session.getPeerCertificates());
                } catch (SSLPeerUnverifiedException e) {
                    return false;
                } catch (CertificateEncodingException e) {
                    return false;
                }
            }
        };
    }

    public void connect(String url, @Nullable ArrayList<Object> protocols, @Nullable ReadableMap options) throws KeyManagementException, NoSuchAlgorithmException {
        // A new OkHttpClient is built on every call, so each connection gets its own dispatcher
        // and pinning objects. A read timeout of zero lets an idle socket stay open indefinitely.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MINUTES) // Zero disables the read timeout
                .sslSocketFactory(createSSLContext().getSocketFactory(), getTrusted())
                .hostnameVerifier(createHostNameVerifier())
                .build();

        final WebSocketClient webSocketClient = this;
        Request.Builder builder = new Request.Builder().url(url);
        // The headers option is used only when it is a map; otherwise only the default origin is
        // sent.
        if (options != null && options.hasKey("headers") && options.getType("headers").equals(ReadableType.Map)) {
            ReadableMap headers = options.getMap("headers");
            ReadableMapKeySetIterator iterator = headers.keySetIterator();

            // Get Origin Header first
            if (!headers.hasKey("origin")) {
                String origin = getDefaultOrigin(url);
                builder.addHeader("origin", origin);
            }

            while (iterator.hasNextKey()) {
                String key = iterator.nextKey();
                // Only string values become headers; other types are logged and skipped.
                if (ReadableType.String.equals(headers.getType(key))) {
                    builder.addHeader(key, headers.getString(key));
                } else {
                    FLog.w("ReactNative", "Ignoring: requested " + key + ", value not a string");
                }
            }
        } else {
            String origin = getDefaultOrigin(url);
            builder.addHeader("origin", origin);
        }

        // for subprotocols, we place them in the Sec-WebSocket-Protocol header
        if (protocols != null && protocols.size() > 0) {
            StringBuilder buffer = new StringBuilder("");
            for (int i = 0; i < protocols.size(); i++) {
                // Each entry is cast to String, so the list must hold only strings.
                String curr = ((String) protocols.get(i)).trim();

                // skip empty entries and entries containing commas
                if (curr.isEmpty() || curr.contains(",")) {
                    continue;
                }

                // add to running protocol string
                buffer.append(curr);
                buffer.append(",");
            }

            // If every entry was skipped, the buffer is empty and no protocol header is sent.
            if (buffer.length() > 0) {
                // strip out last comma
                buffer.replace(buffer.length()-1, buffer.length(), "");

                // finally add header entry
                builder.addHeader("Sec-WebSocket-Protocol", buffer.toString());
            }
        }

        client.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // OkHttp turns ws and wss URLs into http and https, so wss connections take this
                // re-check and plain ws skips it.
                if(webSocket.request().isHttps()) {
                    Boolean validated = false;
                    // Here a single peer certificate matching the pin is enough, without the
                    // signature checks of matchesPinnedCertificate. An encoding error reports a
                    // failure, but the loop goes on to the next certificate.
                    for (Certificate certificate : response.handshake().peerCertificates()) {
                        try {
                            validated = validateCertificate(certificate.getEncoded());
                            if (validated)
                                break;
                        } catch (CertificateEncodingException e) {
                            closeAndFail(e.getMessage());
                        }
                    }
                    // Returning leaves socket null and sends no open event, so the listener sees
                    // failed and closed events instead.
                    if (!validated) {
                        closeAndFail(certificateInvalidMessage);
                        return;
                    }
                }

                // Storing the socket here is what enables send, sendBinary, ping and close.
                socket = webSocket;
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                if (_listener != null) {
                    _listener.onWebsocketOpen(webSocketClient, params);
                }
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                params.putInt("code", code);
                params.putString("reason", reason);
                if (_listener != null) {
                    _listener.onWebsocketClosed(params);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable e, Response response) {
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                params.putString("message", e.getMessage());
                if (_listener != null) {
                    _listener.onWebsocketFailed(params);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                params.putString("type", "text");
                params.putString("data", text);
                if (_listener != null) {
                    _listener.onWebsocketMessage(params, text);
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                params.putString("type", "binary");
                if (_listener != null) {
                    _listener.onWebsocketMessage(params, bytes);
                }
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                WritableMap params = Arguments.createMap();
                params.putString("id", id);
                params.putInt("code", code);
                params.putString("reason", reason);
                if (_listener != null) {
                    _listener.onWebsocketClosed(params);
                }
            }
        });
        // Shutdown lets already submitted tasks run but rejects new ones. That is enough here
        // because this OkHttpClient is local to this call and serves only this socket.
        client.dispatcher()
              .executorService()
              .shutdown();
    }

    /**
     * Does nothing before a successful open. The result of the closing handshake arrives later
     * through onClosing and onClosed.
     */
    public void close(int code, String reason) {
        if (this.socket == null) return;
        this.socket.close(code, reason);
    }

    public void send(String message) {
        if (this.socket == null) {
            closeAndFail(socketIsNullMessage);
            return;
        }
        this.socket.send(message);
    }

    /**
     * Decodes the Base64 text with Okio and hands the bytes to the ByteString overload, which
     * performs the null-socket check.
     */
    public void sendBinary(String base64) {
        ByteString byteString = ByteString.decodeBase64(base64);
        this.sendBinary(byteString);
    }

    public void sendBinary(ByteString data) {
        if (this.socket == null) {
            closeAndFail(socketIsNullMessage);
            return;
        }
        this.socket.send(data);
    }

    public void ping() {
        if (this.socket == null) {
            closeAndFail(socketIsNullMessage);
            return;
        }
        // Sends a zero-length binary message rather than a protocol-level ping frame.
        this.socket.send(ByteString.EMPTY);
    }

    /**
     * Only notifies the listener and leaves the socket untouched. It sends a failed event with the
     * given message, then a closed event with code 0 and the null-socket text as the reason,
     * whatever the cause.
     */
    private void closeAndFail(String message) {
        WritableMap params = Arguments.createMap();
        params.putString("id", this.id);
        params.putString("message", message);
        if (_listener != null) {
            _listener.onWebsocketFailed(params);
        }

        WritableMap closeParams = Arguments.createMap();
        closeParams.putString("id", this.id);
        closeParams.putInt("code", 0);
        closeParams.putString("reason", this.socketIsNullMessage);
        if (_listener != null) {
            _listener.onWebsocketClosed(closeParams);
        }
    }

    private static String getDefaultOrigin(String url) {
        try {
            String originScheme = "";
            URI uri = new URI(url);
            if (uri.getScheme().equals("wss")) {
                originScheme = "https";
            } else if (uri.getScheme().equals("ws")) {
                originScheme = "http";
            } else if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
                originScheme = uri.getScheme();
            }
            // A trailing slash is added only when the URL has no explicit port.
            return uri.getPort() != -1 ?
                String.format("%s://%s:%s", originScheme, uri.getHost(), uri.getPort()) :
                String.format("%s://%s/", originScheme, uri.getHost());
        } catch (URISyntaxException ex) {
            // Reaches callers of connect as an unchecked exception when the url cannot be parsed.
            throw new IllegalArgumentException("Unable to set " + url + " as default origin header");
        }
    }
}
