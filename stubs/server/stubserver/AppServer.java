// Stand-in for the app's server (not to be had), all on this machine: the settings JSON at /settings
// (R.string.holaurl), the recorded partners' media at /media/<n> (R.string.vid_url, n from 1 to the settings'
// limit) and the signalling WebSocket at the settings' wsRoom, which pairs waiting users two by two, tells each
// whether it starts, relays every message to the partner and tells the one left when the other goes.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts an HTTP server and the Signalling WebSocket server on fixed localhost ports. start does
 * nothing while they run, and it blocks until the WebSocket server reports its start or an error.
 * stop clears both, so a later start binds again. Each media request gets a two-second WAV tone at
 * 220 times n hertz, so n = 3 gives 660 Hz. At 8000 samples a second that is 16000 samples, 32000
 * data bytes and 32044 bytes with the 44-byte header. The pairing state is read and changed only
 * in synchronized handlers.
 */
public class AppServer {
    public static final int HTTP_PORT = 8089;
    public static final int WS_PORT = 8090;
    public static final int MEDIA_COUNT = 5;
    public static final String SETTINGS = "{\"user\":\"guest\",\"pass\":\"guest\",\"wsRoom\":\"ws://localhost:" + WS_PORT
            + "/\",\"turn\":\"turn:localhost:3478\",\"percent\":4,\"video_call\":true,\"limit\":" + MEDIA_COUNT + "}";

    /** The settings reply; a test may set another and puts SETTINGS back. */
    public static String settings = SETTINGS;

    private static HttpServer http;
    private static Signalling signalling;

    public static synchronized void start() throws Exception {
        if (http != null) {
            return;
        }
        http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
        http.createContext("/settings", exchange -> reply(exchange, 200, "application/json",
                settings.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/media/", AppServer::media);
        http.start();
        signalling = new Signalling();
        signalling.setReuseAddr(true);
        signalling.start();
        signalling.started.await();
    }

    public static synchronized void stop() throws InterruptedException {
        if (http != null) {
            http.stop(0);
            signalling.stop(1000);
            http = null;
            signalling = null;
        }
    }

    private static void media(HttpExchange exchange) throws IOException {
        String number = exchange.getRequestURI().getPath().substring("/media/".length());
        int n;
        try {
            n = Integer.parseInt(number);
        } catch (NumberFormatException e) {
            n = 0;
        }
        if (n < 1 || n > MEDIA_COUNT) {
            reply(exchange, 404, "text/plain", "No such media".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, "audio/wav", tone(220 * n));
        }
    }

    /** Two seconds of a sine tone as 16-bit mono PCM in a WAV file. */
    static byte[] tone(int frequency) {
        int rate = 8000;
        int samples = rate * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return wav.array();
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static class Signalling extends WebSocketServer {
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        private final Map<WebSocket, WebSocket> partners = new HashMap<>();
        private WebSocket waiting;

        Signalling() {
            super(new InetSocketAddress("localhost", WS_PORT));
        }

        @Override
        public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
            if (waiting == null) {
                waiting = conn;
                return;
            }
            partners.put(waiting, conn);
            partners.put(conn, waiting);
            waiting.send("{\"type\":\"paired\",\"initiator\":true}");
            conn.send("{\"type\":\"paired\",\"initiator\":false}");
            waiting = null;
        }

        @Override
        public synchronized void onMessage(WebSocket conn, String message) {
            WebSocket partner = partners.get(conn);
            if (partner != null && partner.isOpen()) {
                partner.send(message);
            }
        }

        @Override
        public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (waiting == conn) {
                waiting = null;
            }
            WebSocket partner = partners.remove(conn);
            if (partner != null) {
                partners.remove(partner);
                if (partner.isOpen()) {
                    partner.send("{\"type\":\"bye\"}");
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
            started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("App server stand-in on http://localhost:" + HTTP_PORT + " and ws://localhost:" + WS_PORT);
    }
}
