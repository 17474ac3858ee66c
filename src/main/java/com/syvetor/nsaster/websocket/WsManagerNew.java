/*
 * Keeps one app-wide OkHttp chat socket and matches its replies to requests. sendReq sends a
 * request as Gson JSON and parks a Pending under its reqId with a main-thread timeout. Whichever
 * comes first of the ack or error frame, the timeout, a failed send or the socket going down
 * removes that entry and answers the callback once. The listener posts every frame to the main
 * thread, where handleFrame settles pending requests or turns the frame into a broadcast or
 * notification. The lock on this guards the socket field and the pendingMap monitor guards the
 * map, and no method holds both at once.
 */
package com.syvetor.nsaster.websocket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.common.NotificationClickReceiver;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The chat socket (shared/PROTOCOL.md). Frames are handled on the main thread: acks and errors go to
 * the callback registered under their reqId, the rest become broadcasts or notifications.
 */
public class WsManagerNew {
    private static final String API_BASE_URL = "https://api.service.example/";
    private static final String CHANNEL_ID = "nsaster_push";

    private static WsManagerNew instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Open requests by reqId; touched from the caller's thread, the main thread and OkHttp's
     * thread, so every access locks the map.
     */
    private final Map<Long, Pending> pendingMap = new HashMap<Long, Pending>();
    private OkHttpClient client;
    private WebSocket webSocket;

    /**
     * The socket a request went out on is kept so failPending only fails requests of the socket
     * that went down, not those sent on a newer one.
     */
    private static class Pending {
        WsSendInfo req;
        ICallback callback;
        Runnable timeout;
        WebSocket socket;
    }

    public static synchronized WsManagerNew getInstance() {
        if (instance == null) {
            instance = new WsManagerNew();
        }
        return instance;
    }

    private SharedPreferences getSp() {
        return NSAApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public void init() {
        getSp().edit().putBoolean("isAppRunning", true).apply();
        connect();
    }

    /**
     * The field is cleared first so a later connect opens a fresh socket and socketDown for this
     * socket leaves the field alone; code 1000 is a normal closure.
     */
    public void disconnect() {
        getSp().edit().putBoolean("isAppRunning", false).apply();
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
            webSocket = null;
        }
        if (socket != null) {
            socket.close(1000, null);
            failPending(socket);
        }
    }

    // Opens a new socket unless one is open or opening.
    public void reconnect() {
        connect();
    }

    /**
     * Synchronized, and newWebSocket returns before the handshake, so the field is set while the
     * socket is still opening and a second call returns early. The nsaster.api system property
     * overrides the base URL; replaceFirst turns https into wss and http into ws, and the token,
     * empty when none is saved, is URL-encoded.
     */
    private synchronized void connect() {
        if (webSocket != null) {
            return;
        }
        if (client == null) {
            client = new OkHttpClient();
        }
        String base = System.getProperty("nsaster.api", API_BASE_URL);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String token = getSp().getString("token", "");
        String url;
        try {
            url = base.replaceFirst("^http", "ws") + "ws?token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new Listener());
    }

    /**
     * The socket is read once and used throughout; with none, the failure is posted so the
     * callback still comes after sendReq returns.
     */
    public void sendReq(final WsSendInfo req, final ICallback cb, int timeoutMillis) {
        WebSocket socket;
        synchronized (this) {
            socket = webSocket;
        }
        if (socket == null) {
            postFail(cb, req, "error");
            return;
        }
        final Pending pending = new Pending();
        pending.req = req;
        pending.callback = cb;
        pending.socket = socket;
        pending.timeout = new Runnable() {
            @Override
            public void run() {
                if (removePending(req.reqId, pending)) {
                    cb.onFail(req, "error");
                }
            }
        };
        // Registered and the timeout armed before sending, so an ack that arrives at once finds
        // its entry.
        synchronized (pendingMap) {
            pendingMap.put(req.reqId, pending);
        }
        mainHandler.postDelayed(pending.timeout, timeoutMillis);
        // send returns false when the socket is closing or its queue is full; the failure is only
        // reported if nothing else has already settled the request.
        if (!socket.send(gson.toJson(req)) && removePending(req.reqId, pending)) {
            mainHandler.removeCallbacks(pending.timeout);
            postFail(cb, req, "error");
        }
    }

    /**
     * Removes the entry only if it is still this exact Pending, so among racing paths just one
     * gets true and answers the callback.
     */
    private boolean removePending(long reqId, Pending pending) {
        synchronized (pendingMap) {
            if (pendingMap.get(reqId) == pending) {
                pendingMap.remove(reqId);
                return true;
            }
            return false;
        }
    }

    /**
     * Used only from handleFrame on the main thread, where timeouts also run, so once the timeout
     * is removed here it cannot fire for this request.
     */
    private Pending takePending(long reqId) {
        synchronized (pendingMap) {
            Pending pending = pendingMap.remove(reqId);
            if (pending != null) {
                mainHandler.removeCallbacks(pending.timeout);
            }
            return pending;
        }
    }

    private void postFail(final ICallback cb, final WsSendInfo req, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cb.onFail(req, msg);
            }
        });
    }

    // Requests sent on a socket that went down are answered "error".
    private void failPending(WebSocket socket) {
        List<Pending> failed = new ArrayList<Pending>();
        synchronized (pendingMap) {
            for (Pending pending : new ArrayList<Pending>(pendingMap.values())) {
                if (pending.socket == socket) {
                    pendingMap.remove(pending.req.reqId);
                    mainHandler.removeCallbacks(pending.timeout);
                    failed.add(pending);
                }
            }
        }
        for (Pending pending : failed) {
            postFail(pending.callback, pending.req, "error");
        }
    }

    // Called on the socket's thread; the pending requests fail on the main thread after the frames
    // already received.
    private void socketDown(final WebSocket socket) {
        // Only clears the field if it still holds this socket, so a late close of an old socket
        // does not drop a newer one.
        synchronized (this) {
            if (webSocket == socket) {
                webSocket = null;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                failPending(socket);
            }
        });
    }

    /**
     * _id carries the request's reqId; a missing one reads as 0. For
     * {"type":"like_unread_cnt","cnt":3} the broadcast action ends in like_unread_cnt with extra
     * cnt 3. Unknown types are ignored and unparsable frames are printed and dropped.
     */
    private void handleFrame(String text) {
        try {
            JSONObject json = new JSONObject(text);
            String type = json.optString("type");
            Context context = NSAApplication.getGlobalContext();
            if (type.equals("ack")) {
                Pending pending = takePending(json.optLong("_id"));
                if (pending != null) {
                    pending.callback.onSuccess(text);
                }
            } else if (type.equals("error")) {
                Pending pending = takePending(json.optLong("_id"));
                if (pending != null) {
                    pending.callback.onFail(pending.req, json.optString("error"));
                }
            } else if (type.equals("message")) {
                Intent intent = new Intent("com.syvetor.nsaster.messagedetail");
                intent.putExtra("from_id", json.optInt("from_id"));
                intent.putExtra("message_id", json.optInt("message_id"));
                intent.putExtra("time", json.optLong("time"));
                intent.putExtra("content", json.optString("content"));
                context.sendBroadcast(intent);
            } else if (type.equals("message_unread_cnt") || type.equals("like_unread_cnt") || type.equals("buzz_cnt")) {
                Intent intent = new Intent("com.syvetor.nsaster." + type);
                intent.putExtra("cnt", json.optInt("cnt"));
                context.sendBroadcast(intent);
            } else if (type.equals("push")) {
                getSp().edit().putString("push_type", json.optString("push_type")).apply();
                showNotification(context, json.optString("text"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The notification id is always 1, so each push replaces the one shown before; recreating an
     * existing channel changes nothing.
     */
    private void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, NotificationClickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(1, builder.build());
    }

    /**
     * Runs on OkHttp's thread. onClosing answers the server's close and both it and onClosed call
     * socketDown; the second call finds the field changed and no requests left for that socket.
     */
    private class Listener extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, final String text) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleFrame(text);
                }
            });
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
            socketDown(socket);
        }

        @Override
        public void onClosed(WebSocket socket, int code, String reason) {
            socketDown(socket);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, Response response) {
            socketDown(socket);
        }
    }
}
