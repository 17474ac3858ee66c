// Stand-in for the app's backend server: HTTP API, photo files, geocoder and the chat websocket on one port.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class StubServer {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String[] COUNT_TYPES = {"message_unread_cnt", "like_unread_cnt", "buzz_cnt"};
    private static final Pattern PHOTO = Pattern.compile("photos/(\\d+)\\.(jpg|png)");

    private final Places places = Places.load();
    private final Store store = new Store(places);
    private final List<Ws> sockets = new CopyOnWriteArrayList<>();
    private final Http http;

    private StubServer() {
        http = new Http();
    }

    /** Starts on 127.0.0.1 and a free port. */
    public static StubServer start() {
        StubServer s = new StubServer();
        try {
            s.http.start(0, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getListeningPort() + "/";
    }

    public void stop() {
        http.stop();
    }

    /** The Play licence key that signs purchases; without one every purchase is refused. */
    public void setPlayPublicKey(PublicKey key) {
        store.setPlayKey(key);
    }

    /** Lets a token run out as its expiry would; its secret can still renew it. */
    public void expireToken(String token) {
        store.expireToken(token);
    }

    /** The last GPS position stored for an e-mail as "latitude,longitude" (test hook). */
    public String gps(String email) {
        return store.gps(email);
    }

    private static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, Object body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void send(Ws w, String text) {
        try {
            w.send(text);
        } catch (IOException e) {
            w.closed = true;
        }
    }

    /** Sends queued frames to connected users, then each count that changed; closes sockets of disabled users. */
    private synchronized void flush() {
        List<Object[]> out = store.drain();
        for (Ws w : sockets) {
            if (w.closed || !store.active(w.uid)) {
                sockets.remove(w);
                try {
                    w.close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "INVALID_TOKEN", false);
                } catch (IOException ignored) {
                }
                continue;
            }
            for (Object[] o : out) if ((Integer) o[0] == w.uid) send(w, GSON.toJson(o[1]));
            int[] c = store.counts(w.uid);
            for (int k = 0; k < c.length; k++) {
                if (c[k] != w.sent[k]) {
                    w.sent[k] = c[k];
                    send(w, GSON.toJson(Store.m("type", COUNT_TYPES[k], "cnt", c[k])));
                }
            }
        }
    }

    private final class Http extends NanoWSD {

        Http() {
            super("127.0.0.1", 0);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Ws(handshake);
        }

        @Override
        protected Response serveHttp(IHTTPSession s) {
            try {
                if (s.getMethod() == Method.POST || s.getMethod() == Method.PUT) s.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                return json(Response.Status.BAD_REQUEST, Store.m("status", 400, "result", "error", "error", "Unreadable body"));
            }
            String path = s.getUri().replaceAll("^/+", "");
            Map<String, String> p = new HashMap<>();
            for (Map.Entry<String, List<String>> e : s.getParameters().entrySet())
                p.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(e.getValue().size() - 1));
            p.put("X-APP-VERSION", s.getHeaders().get("x-app-version"));
            Matcher m = PHOTO.matcher(path);
            if (m.matches()) {
                Store.Photo ph = store.photo(Integer.parseInt(m.group(1)));
                if (ph == null)
                    return json(Response.Status.NOT_FOUND, Store.m("status", 404, "result", "error", "error", "No such photo"));
                return newFixedLengthResponse(Response.Status.OK, ph.png ? "image/png" : "image/jpeg",
                        new ByteArrayInputStream(ph.bytes), ph.bytes.length);
            }
            if (path.equals("maps/api/geocode/json")) {
                String ll = p.get("latlng");
                return json(Response.Status.OK, places.geocode(ll == null ? "" : ll));
            }
            String host = s.getHeaders().get("host");
            Map<String, Object> r = store.call(s.getMethod().name(), path, p, host == null ? baseUrl() : "http://" + host + "/");
            flush();
            return json((Integer) r.get("status") == 404 ? Response.Status.NOT_FOUND : Response.Status.OK, r);
        }
    }

    private final class Ws extends NanoWSD.WebSocket {
        int uid;
        volatile boolean closed;
        final int[] sent = {-1, -1, -1};

        Ws(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            NanoHTTPD.IHTTPSession h = getHandshakeRequest();
            List<String> t = h.getParameters().get("token");
            Integer u = "/ws".equals(h.getUri()) && t != null && !t.isEmpty() ? store.wsUser(t.get(0)) : null;
            if (u == null) {
                try {
                    close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "INVALID_TOKEN", false);
                } catch (IOException ignored) {
                }
                return;
            }
            uid = u;
            sockets.add(this);
            flush();
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            closed = true;
            sockets.remove(this);
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            if (uid == 0) return;
            StubServer.send(this, store.chat(uid, frame.getTextPayload()));
            flush();
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException e) {
            closed = true;
            sockets.remove(this);
        }
    }
}
