// Stand-in for the mirroring server, the desktop side that streams a design to the app, on OkHttp's mockwebserver.
// For each client it prints and echoes every frame it receives (a close too). After the client's first frame it
// plays its script, one message per line: the JSON as a text frame or, where a file's path follows the JSON, a
// binary frame of the JSON, a newline and the file's bytes (paths relative to the script).
// Arguments: port, script file, and --tls to serve wss with a self-signed certificate and print its pin.
package mirrorserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;

public class MirrorServer {
  /** Quiets mockwebserver's own log of each connection: this prints what it does. */
  private static final Logger MOCK_WEB_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

  static {
    MOCK_WEB_SERVER_LOG.setLevel(Level.WARNING);
  }

  /** Every frame received from any client: a String for text, a ByteString for binary. */
  public final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

  private final MockWebServer mServer = new MockWebServer();
  private final File mScript;

  public MirrorServer(File script) {
    mScript = script.getAbsoluteFile();
    mServer.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        return new MockResponse().withWebSocketUpgrade(new ClientListener());
      }
    });
  }

  /** Serves wss with a new self-signed certificate; returns its pin: SHA-1, unpadded URL-safe Base64. */
  public String useTls() throws CertificateEncodingException {
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
    mServer.useHttps(handshake.sslSocketFactory(), false);
    return pin(certificate.certificate());
  }

  /** A certificate's pin: SHA-1, unpadded URL-safe Base64. */
  public static String pin(X509Certificate certificate) throws CertificateEncodingException {
    byte[] sha1 = ByteString.of(certificate.getEncoded()).sha1().toByteArray();
    return Base64.getUrlEncoder().withoutPadding().encodeToString(sha1);
  }

  /** The ws URL of a mockwebserver (wss when it serves https). */
  public static String webSocketUrl(MockWebServer server) {
    return server.url("/").toString().replaceFirst("^http", "ws");
  }

  public void start(int port) throws IOException {
    mServer.start(port);
  }

  public String url() {
    return webSocketUrl(mServer);
  }

  public void shutdown() throws IOException {
    mServer.shutdown();
  }

  private class ClientListener extends WebSocketListener {
    private final AtomicBoolean mPlayed = new AtomicBoolean();

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
      System.out.println("[server] client connected");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
      System.out.println("[server] received text: " + text);
      received.add(text);
      webSocket.send(text);
      playOnce(webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
      System.out.println("[server] received binary, " + bytes.size() + " bytes: " + bytes.base64());
      received.add(bytes);
      webSocket.send(bytes);
      playOnce(webSocket);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
      System.out.println("[server] client closing: " + code + " " + reason);
      webSocket.close(code, reason);
    }

    private void playOnce(WebSocket webSocket) {
      if (mPlayed.getAndSet(true)) {
        return;
      }
      try {
        for (String line : Files.readAllLines(mScript.toPath(), StandardCharsets.UTF_8)) {
          int jsonEnd = line.lastIndexOf('}') + 1;
          String json = line.substring(0, jsonEnd).trim();
          String path = line.substring(jsonEnd).trim();
          if (json.isEmpty()) {
            continue;
          }
          if (path.isEmpty()) {
            System.out.println("[server] sending text: " + json);
            webSocket.send(json);
          } else {
            byte[] file = Files.readAllBytes(new File(mScript.getParentFile(), path).toPath());
            System.out.println("[server] sending binary: " + json + " + " + path + " (" + file.length + " bytes)");
            webSocket.send(new Buffer().writeUtf8(json).writeByte('\n').write(file).readByteString());
          }
        }
      } catch (IOException e) {
        System.out.println("[server] cannot play " + mScript + ": " + e);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("usage: MirrorServer PORT SCRIPT [--tls]");
      return;
    }
    MirrorServer server = new MirrorServer(new File(args[1]));
    if (args.length > 2 && args[2].equals("--tls")) {
      System.out.println("[server] pin: " + server.useTls());
    }
    server.start(Integer.parseInt(args[0]));
    System.out.println("[server] listening at " + server.url() + ", playing " + args[1]);
  }
}
