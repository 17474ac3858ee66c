/*
 * Tests chat end to end. The app under Robolectric plays one user, and Peer plays a second user
 * talking to the same test server over its own OkHttp websocket, sending chat frames and reading
 * the frames the server sends. Users, likes, blocks, purchases and comments are set up through the
 * ApiClient service. Screens are built from the intents the app starts, and list rows are read
 * after forcing a RecyclerView layout. The websocket manager is a singleton that outlives each
 * test, so closeSocket disconnects it after every test. vip makes one RSA key for the whole run
 * and gives its public half to the server, so purchases signed later can be checked.
 */
package com.syvetor.nsaster;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivityShowPicture;
import com.syvetor.nsaster.common.Fragment_Main_4;
import com.syvetor.nsaster.dbutils.DbMessage;
import com.syvetor.nsaster.model.MessageInfoList;
import com.syvetor.nsaster.model.OrderInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.utils.MarketUtils;
import com.yancy.imageselector.ImageSelectorActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13, J15, J16: conversations, chat, notifications. */
public class ChatJobsTest extends JobTestSupport {

    /** The other side of a chat: a plain websocket logged in as a user. */
    static class Peer extends WebSocketListener {
        /**
         * Holds every text frame the server sends, parsed, in arrival order; next() takes frames
         * from it.
         */
        final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<JSONObject>();
        final CountDownLatch open = new CountDownLatch(1);
        final WebSocket ws;

        /**
         * Connects with the token as a query parameter on the server URL, with its http prefix
         * changed to ws. It blocks up to 10 seconds for onOpen, so a Peer is usable as soon as it
         * is built.
         */
        Peer(String token) throws Exception {
            ws = new OkHttpClient().newWebSocket(new Request.Builder()
                    .url(server.baseUrl().replaceFirst("^http", "ws") + "ws?token=" + token).build(), this);
            assertTrue(open.await(10, TimeUnit.SECONDS));
        }

        @Override
        public void onOpen(WebSocket s, Response r) {
            open.countDown();
        }

        @Override
        public void onMessage(WebSocket s, String text) {
            // A frame that is not JSON is rethrown instead of being skipped.
            try {
                frames.add(new JSONObject(text));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        JSONObject next(String type) throws Exception {
            // Frames of other types are read and discarded. Each poll waits up to 10 seconds, so
            // the search gives up 10 seconds after the last frame that arrived.
            for (JSONObject f; (f = frames.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (type.equals(f.getString("type"))) return f;
            }
            throw new AssertionError("no " + type + " frame");
        }

        JSONObject say(int to, String text) throws Exception {
            // Uses the same fields as a WsSendInfo frame. System.nanoTime gives each request a
            // fresh reqId, and the call returns the next ack frame.
            ws.send(new JSONObject().put("type", "chat").put("to_id", String.valueOf(to)).put("text", text)
                    .put("reqCount", 1).put("reqId", System.nanoTime()).toString());
            return next("ack");
        }
    }

    private static UserInfo user(String nick, int gender, String birth) throws Exception {
        // The user looks for the other gender: 1 gives 2, and anything else gives 1.
        return createUser(nick, gender, gender == 1 ? 2 : 1, birth, nick + " bio");
    }

    private static void like(UserInfo from, UserInfo to) throws Exception {
        assertEquals(200, ApiClient.getApiService().likeUser(from.access.token, to.user_id).execute().body().status);
    }

    private static UserInfo seenBy(UserInfo viewer, UserInfo u) throws Exception {
        // Fetches the user as the viewer's token sees it, including the viewer-relative flags that
        // the chat intent copies, such as is_mutual_like, is_other_side_sent and is_blocked.
        return ApiClient.getApiService().getUserInfoById(viewer.access.token, u.user_id, 0, 0).execute().body().data;
    }

    private static MessageInfoList convs(UserInfo u) throws Exception {
        return ApiClient.getApiService().queryMessageList(u.access.token, 1, 100).execute().body().data;
    }

    /** The chat screen as the app opens it for a user seen from the stored session's user. */
    private static ActivityMessage chat(UserInfo peer, int isBlock) {
        return Robolectric.buildActivity(ActivityMessage.class, chatIntent(peer, isBlock)).setup().get();
    }

    private static Intent chatIntent(UserInfo peer, int isBlock) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMessage.class)
                .putExtra("user_id", peer.user_id).putExtra("nickname", peer.nickname).putExtra("photo_url", peer.photo_url)
                .putExtra("is_vip", peer.is_vip).putExtra("is_mutual_like", peer.is_mutual_like)
                .putExtra("is_other_side_sent", peer.is_other_side_sent).putExtra("is_block", isBlock)
                .putExtra("is_blocked", peer.is_blocked);
    }

    /** Item view at an adapter position of a list after laying it out; null when there is none. */
    private static View row(Activity a, int listId, int pos) {
        RecyclerView rv = (RecyclerView) a.findViewById(listId);
        // The list is measured and laid out at 1080 by 6000 so enough rows are bound. Each call
        // lays it out again, so the returned view reflects the adapter's current state.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 6000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        // Returns null for no holder, no adapter, or the last adapter position: with 21 items,
        // positions 0 to 19 can come back and 20 cannot.
        return h == null || rv.getAdapter() == null || pos + 1 >= rv.getAdapter().getItemCount() ? null : h.itemView;
    }

    private static View rowOf(final Activity a, final int listId, final int pos) throws Exception {
        // Waits for the row, then reads it again, since row() lays the list out anew on each call.
        waitFor(() -> row(a, listId, pos) != null);
        return row(a, listId, pos);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void waitGone(final Activity a, final int pos, final int id) throws Exception {
        // Used for the progress spinner, which goes away once a send settles, whether it was sent
        // or failed.
        waitFor(() -> {
            View r = row(a, R.id.listview, pos);
            return r != null && r.findViewById(id).getVisibility() == View.GONE;
        });
    }

    private static Fragment_Main_4 messagesTab(ActivityMain main) {
        // Throws when ActivityMain holds no Fragment_Main_4, which also checks that the tab
        // exists.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Main_4) return (Fragment_Main_4) f;
        }
        throw new AssertionError("no messages tab");
    }

    /** A real JPEG 1200x600 whose EXIF says "rotate 90". */
    private static String rotatedPhoto() throws Exception {
        // Upright per its EXIF flag, the picture is 600 by 1200. The 512 by 1024 checked later is
        // that size scaled so the long side is 1024.
        Bitmap b = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(Color.rgb(40, 120, 200));
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return f.getPath();
    }

    private static Bitmap shown(ActivityShowPicture show) {
        // Reads the bitmap behind img_picture; the cast fails if the drawable is not a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) show.findViewById(R.id.img_picture)).getDrawable()).getBitmap();
    }

    /** Types and sends a text in the chat. */
    private static void send(ActivityMessage c, String s) {
        ((EditText) c.findViewById(R.id.et_content)).setText(s);
        c.findViewById(R.id.tv_send).performClick();
    }

    private static void clickDialogButton(int id) throws Exception {
        // pump lets the dialog appear, and it must be showing before its button is tapped.
        pump(100);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(id).performClick();
    }

    /** The next activity the app starts, built by the test (so it can be destroyed). */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
        // Takes the start off the queue, checks its class, then builds the activity from that
        // intent; the returned controller lets the test pause and destroy it.
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return started[0] != null;
        });
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    private static Intent started() {
        // Does not wait: returns null when nothing has been started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static View menuItem(ActivityMessage c, int id) {
        // Opens the top-right menu popup and returns one of its items, opening the menu again on
        // every call.
        c.findViewById(R.id.base_layout_top_right).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Taps the first conversation until the chat it opens is told the given is_blocked. */
    private static void passesBlocked(final ActivityMain m, final int blocked) throws Exception {
        // Each try taps the row and takes the start it causes, repeating until the list has caught
        // up with the server's blocked state.
        waitFor(() -> {
            row(m, R.id.listview_message, 0).findViewById(R.id.layout_item).performClick();
            return started().getIntExtra("is_blocked", -1) == blocked;
        });
    }

    /**
     * Static, so it is shared across tests and the server is given a key only once.
     */
    private static KeyPair playKey;

    /** Makes the user VIP through a verified (signed) purchase, as the server demands. */
    private static void vip(UserInfo u) throws Exception {
        // The first call makes a 1024-bit RSA pair and gives the server its public key; later
        // calls reuse it.
        if (playKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            playKey = g.generateKeyPair();
            server.setPlayPublicKey(playKey.getPublic());
        }
        OrderInfo o = ApiClient.getApiService().requestPay(u.access.token, "vip_1_month").execute().body().data;
        // The signed data names the server's order id and the product. It is signed as UTF-8 with
        // SHA1withRSA and sent unchanged, together with its Base64 signature and the order id.
        String data = "{\"orderId\":\"" + o.trx_id + "\",\"productId\":\"vip_1_month\"}";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(playKey.getPrivate());
        sig.update(data.getBytes("UTF-8"));
        String signed = Base64.getEncoder().encodeToString(sig.sign());
        assertEquals(200, ApiClient.getApiService().VerifyGooglePay(u.access.token, data, signed, o.trx_id).execute().body().status);
    }

    /** True when tapping the picture button lets the user go on (storage permission asked), false when a prompt shows. */
    private static boolean mayWrite(UserInfo peer, int isBlock) throws Exception {
        // Builds a fresh chat screen for each check, so the last requested permission belongs to
        // this tap only; the screen is destroyed afterwards.
        ActivityController<ActivityMessage> cc = Robolectric.buildActivity(ActivityMessage.class, chatIntent(peer, isBlock)).setup();
        pump(300);
        cc.get().findViewById(R.id.img_send_pic).performClick();
        boolean asked = shadowOf(cc.get()).getLastRequestedPermission() != null;
        cc.pause().stop().destroy();
        return asked;
    }

    /** The socket manager outlives each test's Application; a failed test must not leave its socket to the next. */
    @After
    public void closeSocket() {
        com.syvetor.nsaster.websocket.WsManagerNew.getInstance().disconnect();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j15_messageAndPictureReachTheOtherUser() throws Exception {
        UserInfo ann = user("ChatAnn", 2, "1994-03-03");
        UserInfo bob = user("ChatBob", 1, "1990-01-01");
        // Mutual likes let the two users write to each other.
        like(ann, bob);
        like(bob, ann);
        storeSession(ann);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        Peer bobSide = new Peer(bob.access.token);
        ActivityMessage c = chat(seenBy(ann, bob), 0);
        send(c, "Hello Bob");
        // Right after sending, the row shows its spinner. The peer must receive the frame, and the
        // spinner is then expected to go away.
        assertEquals(View.VISIBLE, row(c, R.id.listview, 0).findViewById(R.id.progressBar).getVisibility());
        assertEquals("Hello Bob", bobSide.next("message").getString("content"));
        waitGone(c, 0, R.id.progressBar);

        bobSide.say(ann.user_id, "Hi Ann");
        assertEquals("Hi Ann", text(rowOf(c, R.id.listview, 1), R.id.tv_content));
        // With the chat open, the incoming message is counted as read on the server.
        waitFor(() -> convs(ann).list.get(0).unread_cnt == 0);

        c.findViewById(R.id.img_send_pic).performClick();
        // The picture button asks for storage permission first. Granting it and passing the result
        // back opens the image selector for a result.
        ShadowActivity.PermissionsRequest asked = shadowOf(c).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        c.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult selector = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(rotatedPhoto());
        // A picture file cut short (a broken download, say) is refused, and nothing is sent.
        File cut = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cut.jpg");
        // Only the first 300 bytes of the real JPEG are kept.
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(new File(picked.get(0)).toPath()), 300));
        shadowOf(c).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result",
                new ArrayList<String>(Arrays.asList(cut.getPath()))));
        // The cut file is refused with picture_tip. The next message frame the peer gets is the
        // full picture, so the cut file sent nothing.
        assertEquals(c.getString(R.string.picture_tip), ShadowToast.getTextOfLatestToast());
        c.findViewById(R.id.img_send_pic).performClick();
        selector = shadowOf(c).getNextStartedActivityForResult();
        shadowOf(c).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        // Pictures travel as text whose content starts with the pic_before string.
        String pic = bobSide.next("message").getString("content");
        assertTrue(pic.startsWith(c.getString(R.string.pic_before)));
        // The picture is row 2, after the two texts.
        waitGone(c, 2, R.id.progressBar);
        // Clears the queued starts so next() reads the picture viewer and not an earlier screen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        rowOf(c, R.id.listview, 2).findViewById(R.id.img_picture).performClick();
        Bitmap sent = shown(next(ActivityShowPicture.class));
        // 512 by 1024 is the 1200 by 600 source turned upright by its EXIF flag and then scaled.
        assertEquals(512, sent.getWidth());
        assertEquals(1024, sent.getHeight());
        // The chat, the main screen and the peer's socket are closed before the session switches
        // to the other user.
        c.finish();
        main.destroy();
        bobSide.ws.close(1000, null);

        // Bob runs the app: the conversation list, then the chat with both messages and the picture.
        storeSession(bob);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain m = main.get();
        messagesTab(m);
        View conv = rowOf(m, R.id.listview_message, 0);
        assertEquals("ChatAnn", text(conv, R.id.tv_name));
        // The row shows the image label in brackets as the last message, and a count of 2 for the
        // text and the picture that are still unread.
        assertEquals("[" + m.getString(R.string.image) + "]", text(conv, R.id.tv_content));
        assertEquals("2", text(conv, R.id.tv_count));
        // The age is computed with the app's own helper from the birth date, so the check does not
        // depend on today's date.
        assertEquals(MarketUtils.GetUserAgeByBirthday("1994-03-03"), text(conv, R.id.tv_age));
        conv.findViewById(R.id.layout_item).performClick();
        ActivityMessage bc = next(ActivityMessage.class);
        assertEquals("Hello Bob", text(rowOf(bc, R.id.listview, 0), R.id.tv_content));
        assertEquals("Hi Ann", text(rowOf(bc, R.id.listview, 1), R.id.tv_content));
        rowOf(bc, R.id.listview, 2).findViewById(R.id.img_picture).performClick();
        Bitmap got = shown(next(ActivityShowPicture.class));
        assertEquals(512, got.getWidth());
        assertEquals(1024, got.getHeight());
        // Opening the chat marks the conversation as read on the server.
        waitFor(() -> convs(bob).list.get(0).unread_cnt == 0);
        bc.finish();
        main.destroy();
    }

    @Test
    public void j13_conversationListKeptCurrent() throws Exception {
        final UserInfo cat = user("ConvCat", 2, "1992-06-06");
        final UserInfo dan = user("ConvDan", 1, "1988-08-08");
        like(cat, dan);
        like(dan, cat);
        // Dan writes before Cat's app starts, so the list must load the message from the server
        // with a count of 1.
        Peer danSide = new Peer(dan.access.token);
        danSide.say(cat.user_id, "Hey Cat");
        storeSession(cat);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        final ActivityMain m = main.get();
        View conv = rowOf(m, R.id.listview_message, 0);
        assertEquals("ConvDan", text(conv, R.id.tv_name));
        assertEquals("Hey Cat", text(conv, R.id.tv_content));
        assertEquals("1", text(conv, R.id.tv_count));
        conv.findViewById(R.id.layout_item).performClick();
        ActivityController<ActivityMessage> cc = open(ActivityMessage.class);
        final ActivityMessage c = cc.get();
        assertEquals("Hey Cat", text(rowOf(c, R.id.listview, 0), R.id.tv_content));
        // Opening the chat hides the row's unread count.
        waitFor(() -> {
            View r = row(m, R.id.listview_message, 0);
            return r != null && r.findViewById(R.id.tv_count).getVisibility() == View.GONE;
        });

        // Block from the chat's menu after confirming; the list passes the new state on.
        menuItem(c, R.id.tv_block).performClick();
        // The block question is confirmed with the positive button, and the server is polled until
        // it records the block.
        clickDialogButton(R.id.tv_model_positive);
        waitFor(() -> seenBy(cat, dan).is_blocked == 1);
        passesBlocked(m, 1);
        // The same menu item now reads unblock and undoes the block.
        TextView unblock = (TextView) menuItem(c, R.id.tv_block);
        assertEquals(c.getString(R.string.unblock), unblock.getText().toString());
        unblock.performClick();
        waitFor(() -> seenBy(cat, dan).is_blocked == 0);
        passesBlocked(m, 0);

        // Reporting takes a text, and the success toast shows the server accepted it.
        menuItem(c, R.id.tv_report).performClick();
        pump(100);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_content)).setText("Rude");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        waitFor(() -> c.getString(R.string.successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The chat is destroyed before the list is changed.
        cc.pause().stop().destroy();

        // Deleting needs a confirmation.
        row(m, R.id.listview_message, 0).findViewById(R.id.layout_item).performLongClick();
        // The negative button keeps the conversation. The positive button removes it from the
        // server's list and the local database and shows the empty view.
        clickDialogButton(R.id.tv_model_negative);
        assertEquals(1, convs(cat).list.size());
        row(m, R.id.listview_message, 0).findViewById(R.id.layout_item).performLongClick();
        clickDialogButton(R.id.tv_model_positive);
        waitFor(() -> messagesTab(m).getView().findViewById(R.id.layout_noinfo).getVisibility() == View.VISIBLE);
        assertTrue(convs(cat).list.isEmpty());
        assertTrue(new DbMessage(m).selectMessageInfoByUserId(dan.user_id, 0, 20).isEmpty());
        main.destroy();
        danSide.ws.close(1000, null);
    }

    /** Width of the avatar bitmap in a conversation row, -1 while it shows none. */
    private static int avatar(ActivityMain m, int pos) {
        // Only a BitmapDrawable counts as a loaded avatar; any other drawable gives -1.
        ImageView head = row(m, R.id.listview_message, pos).findViewById(R.id.img_head);
        return head.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() : -1;
    }

    @Test
    public void j13_longPressOnlyAsksToDeleteAndRowsShowTheirOwnAvatar() throws Exception {
        UserInfo fay = user("ConvFay", 2, "1991-01-01"), gil = user("ConvGil", 1, "1989-01-01"), hal = user("ConvHal", 1, "1987-01-01");
        // Gil gets a 40 by 20 photo, and Hal keeps none.
        assertEquals(200, ApiClient.getApiService().updateUserPhoto(gil.access.token, "", 1, b64(png(40, 20)), null, null, null, null, null, 0).execute().body().status);
        // Hal writes first and Gil second, so Gil's conversation is the newest and is expected at
        // row 0.
        for (UserInfo man : new UserInfo[]{hal, gil}) {
            like(fay, man);
            like(man, fay);
            Peer side = new Peer(man.access.token);
            side.say(fay.user_id, "Hi from " + man.nickname);
            side.ws.close(1000, null);
        }
        storeSession(fay);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        final ActivityMain m = main.get();
        // Row 0 showing a bitmap 20 wide is taken as the sign that Gil's photo has loaded.
        waitFor(() -> row(m, R.id.listview_message, 1) != null && avatar(m, 0) == 20);
        assertEquals("ConvGil", text(row(m, R.id.listview_message, 0), R.id.tv_name));
        // A finger held on Gil's row, then lifted: only the delete question, no chat.
        View item = row(m, R.id.listview_message, 0).findViewById(R.id.layout_item);
        // A press held for 1000 ms and released at the same point is a long press; no chat may
        // start, and only the delete dialog appears.
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pump(1000);
        item.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        pump(200);
        assertNull(started());
        clickDialogButton(R.id.tv_model_positive);
        // Hal, who has no photo, moves up into the row that showed Gil's.
        waitFor(() -> text(row(m, R.id.listview_message, 0), R.id.tv_name).equals("ConvHal") && avatar(m, 0) != 20);
        main.destroy();
    }

    @Test
    public void j16_pushNotificationOpensItsTab() throws Exception {
        UserInfo eve = user("PushEve", 2, "1993-01-01");
        UserInfo fay = user("PushFay", 1, "1991-01-01");
        storeSession(eve);
        // Collects the unread-count broadcasts; at least one must arrive after ActivityMain
        // starts.
        final List<Intent> counts = new ArrayList<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counts.add(intent);
            }
        }, new android.content.IntentFilter("com.syvetor.nsaster.message_unread_cnt"));
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        // isAppRunning is true while ActivityMain lives and false once it is destroyed.
        assertTrue(prefs().getBoolean("isAppRunning", false));
        waitFor(() -> !counts.isEmpty());
        final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        like(fay, eve);
        // Each event type pushes a notification whose tap is expected to select a tab: 2 for a
        // like, 3 for a message, 4 for a comment.
        assertEquals(2, tabAfterTap(main, nm, "like_you"));
        new Peer(fay.access.token).say(eve.user_id, "Hello Eve");
        assertEquals(3, tabAfterTap(main, nm, "message"));
        assertEquals(200, ApiClient.getApiService().postComment(fay.access.token, "Nice page", eve.user_id).execute().body().status);
        assertEquals(4, tabAfterTap(main, nm, "homepage_comment"));
        // push_type is cleared once the tap has been handled.
        assertEquals("", prefs().getString("push_type", "x"));

        // Tapped after the app has closed: the splash screen opens the main screen on the notification's tab.
        new Peer(fay.access.token).say(eve.user_id, "Still there?");
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        main.pause().stop().destroy();
        assertFalse(prefs().getBoolean("isAppRunning", true));
        // With ActivityMain gone, the notification's intent starts the splash screen. ActivityMain
        // built afterwards must open on tab 3 and reset click_notification.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        pump(100);
        assertEquals(com.syvetor.nsaster.activity.ActivitySplash.class.getName(), started().getComponent().getClassName());
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        assertEquals(3, ((ViewPager) main.get().findViewById(R.id.viewpager_main)).getCurrentItem());
        assertFalse(prefs().getBoolean("click_notification", true));
        main.destroy();
    }

    /** Waits for the push notification, taps it, hands the started intent to the running (singleTask) ActivityMain. */
    private static int tabAfterTap(ActivityController<ActivityMain> main, final NotificationManager nm, String type) throws Exception {
        // The notification is read and then cancelAll is called, so the next wait sees only a new
        // one. pump lets the start from the PendingIntent reach the queue.
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(type, prefs().getString("push_type", ""));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        nm.cancelAll();
        n.contentIntent.send();
        pump(100);
        Intent open = started();
        assertEquals(ActivityMain.class.getName(), open.getComponent().getClassName());
        // newIntent delivers the intent to the running activity, as a singleTask launch would.
        main.newIntent(open);
        return ((ViewPager) main.get().findViewById(R.id.viewpager_main)).getCurrentItem();
    }

    @Test
    public void messageStates_pendingSentFailedAndResent() throws Exception {
        UserInfo gus = user("StateGus", 1, "1989-02-02");
        final UserInfo hal = user("StateHal", 2, "1996-02-02");
        like(gus, hal);
        like(hal, gus);
        storeSession(gus);
        // The socket goes to a host that never answers: the send times out.
        final ServerSocket silent = new ServerSocket(0);
        final List<Socket> held = new ArrayList<Socket>();
        new Thread() {
            @Override
            public void run() {
                try {
                    held.add(silent.accept());
                } catch (Exception ignored) {
                }
            }
        }.start();
        ActivityController<ActivityMain> main;
        // nsaster.api points at the silent socket only while ActivityMain is set up. It is
        // restored in finally so the test's own API calls reach the test server.
        System.setProperty("nsaster.api", "http://127.0.0.1:" + silent.getLocalPort() + "/");
        try {
            main = Robolectric.buildActivity(ActivityMain.class).setup();
        } finally {
            System.setProperty("nsaster.api", server.baseUrl());
        }
        final ActivityMessage c = chat(seenBy(gus, hal), 0);
        send(c, "Are you there?");
        assertEquals(View.VISIBLE, row(c, R.id.listview, 0).findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, row(c, R.id.listview, 0).findViewById(R.id.img_error).getVisibility());
        // Once the send times out, the spinner goes away, the error icon shows, and the stored
        // message has state 2.
        waitGone(c, 0, R.id.progressBar);
        assertEquals(View.VISIBLE, row(c, R.id.listview, 0).findViewById(R.id.img_error).getVisibility());
        assertEquals(2, new DbMessage(c).selectMessageInfoByUserId(hal.user_id, 0, 20).get(0).state);

        // The network comes back; tapping the failed message sends it again.
        for (Socket s : held) s.close();
        // Closing the held socket, pumping and broadcasting a connectivity change come before the
        // retry, which is then expected to succeed.
        silent.close();
        pump(500);
        c.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        pump(300);
        // Tapping the error icon resends the message: first the spinner, then state 1, and the
        // message becomes Hal's last message.
        row(c, R.id.listview, 0).findViewById(R.id.img_error).performClick();
        assertEquals(View.VISIBLE, row(c, R.id.listview, 0).findViewById(R.id.progressBar).getVisibility());
        waitGone(c, 0, R.id.progressBar);
        assertEquals(View.GONE, row(c, R.id.listview, 0).findViewById(R.id.img_error).getVisibility());
        assertEquals(1, new DbMessage(c).selectMessageInfoByUserId(hal.user_id, 0, 20).get(0).state);
        assertEquals("Are you there?", convs(hal).list.get(0).last_message.message);

        // A refusal by the server is shown to the user.
        assertEquals(200, ApiClient.getApiService().blockUser(hal.access.token, gus.user_id).execute().body().status);
        send(c, "Hello?");
        waitFor(() -> "You can't write to this user".equals(ShadowToast.getTextOfLatestToast()));
        main.pause().stop().destroy();
    }

    @Test
    public void chatGating() throws Exception {
        UserInfo ivy = user("GateIvy", 2, "1995-04-04");
        UserInfo jon = user("GateJon", 1, "1987-04-04");
        UserInfo kim = user("GateKim", 1, "1986-04-04");
        UserInfo leo = user("GateLeo", 1, "1985-04-04");
        vip(kim);
        storeSession(ivy);
        // Jon has no likes and no VIP status, so the tap shows a prompt with zhifu_tip.
        assertFalse(mayWrite(seenBy(ivy, jon), 0));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.zhifu_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_model_message)).getText().toString());
        ActivityMessage c = chat(seenBy(ivy, jon), 0);
        Dialog before = ShadowDialog.getLatestDialog();
        // Focusing the text field raises a fresh prompt dialog.
        c.findViewById(R.id.et_content).requestFocus();
        assertTrue(before != ShadowDialog.getLatestDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.zhifu_tip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_model_message)).getText().toString());
        // With this package installed, the tap is expected to open ActivityPayVIP with index 2.
        // started() first drops the next queued start, if there is one, so the later read gets the
        // pay screen.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
        started();
        assertFalse(mayWrite(seenBy(ivy, jon), 0));
        Intent pay = started();
        assertEquals(ActivityPayVIP.class.getName(), pay.getComponent().getClassName());
        assertEquals(2, pay.getIntExtra("index", 0));

        // A one-way like is not enough and mutual likes allow writing, unless is_block is 1, which
        // toasts disable_account_tip_1.
        like(ivy, jon);
        assertFalse(mayWrite(seenBy(ivy, jon), 0));
        like(jon, ivy);
        assertTrue(mayWrite(seenBy(ivy, jon), 0));
        assertFalse(mayWrite(seenBy(ivy, jon), 1));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.disable_account_tip_1), ShadowToast.getTextOfLatestToast());

        // Kim is VIP, and Ivy may write to her only after Kim has written to Ivy.
        assertFalse(mayWrite(seenBy(ivy, kim), 0));
        new Peer(kim.access.token).say(ivy.user_id, "Hi Ivy");
        assertTrue(mayWrite(seenBy(ivy, kim), 0));

        // Leo can be written to once Ivy is VIP herself; the session is stored again after the
        // purchase.
        assertFalse(mayWrite(seenBy(ivy, leo), 0));
        vip(ivy);
        storeSession(ivy);
        assertTrue(mayWrite(seenBy(ivy, leo), 0));
    }

    @Test
    public void checkMessageTypeAndExpiredPicture() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A picture message is the pic_before string followed by Base64 image data.
        String picture = app.getString(R.string.pic_before) + MarketUtils.bitmapToBase64(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
        // Text that merely contains [image] stays type 1; the pic_before prefix, or pic_before1
        // alone, gives type 2.
        assertEquals(1, MarketUtils.CheckMessageType("hello [image]"));
        assertEquals(2, MarketUtils.CheckMessageType(picture));
        assertEquals(2, MarketUtils.CheckMessageType(app.getString(R.string.pic_before1)));

        UserInfo max = user("PicMax", 1, "1990-05-05");
        UserInfo nia = user("PicNia", 2, "1991-05-05");
        storeSession(max);
        // A received picture message dated two days back is written directly into the local
        // database.
        com.syvetor.nsaster.model.MessageInfoSub old = new com.syvetor.nsaster.model.MessageInfoSub();
        old.id = 1;
        old.user_id = nia.user_id;
        old.from_id = nia.user_id;
        old.to_id = max.user_id;
        old.type = 2;
        old.state = 1;
        old.message = picture;
        old.time = System.currentTimeMillis() / 1000 - 2 * 86400;
        // addtime is the same moment as time, which is in seconds, formatted as yyyy/MM/dd
        // HH:mm:ss.
        old.addtime = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date(old.time * 1000));
        new DbMessage(app).insertMessageInfoBySql(old);
        // The chat is opened, shown and destroyed once. The check is on the second opening, where
        // the old picture must show the overtime notice.
        ActivityController<ActivityMessage> first = Robolectric.buildActivity(ActivityMessage.class, chatIntent(seenBy(max, nia), 0)).setup();
        rowOf(first.get(), R.id.listview, 0);
        first.pause().stop().destroy();
        ActivityMessage again = chat(seenBy(max, nia), 0);
        View r = rowOf(again, R.id.listview, 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.layout_picture_noinfo).getVisibility());
        assertEquals(app.getString(R.string.pic_overtime_tip), text(r, R.id.tv_msg_noinfo));
    }

    @Test
    public void historyNewestPageThenOlderPagesFromDatabase() throws Exception {
        UserInfo oli = user("PageOli", 1, "1990-07-07");
        UserInfo pam = user("PagePam", 2, "1990-07-07");
        Peer pamSide = new Peer(pam.access.token);
        // Twenty-three messages, m1 to m23, all from Pam.
        for (int i = 1; i <= 23; i++) pamSide.say(oli.user_id, "m" + i);
        storeSession(oli);
        ActivityMessage c = chat(seenBy(oli, pam), 0);
        // The first page holds the newest 20 messages: m4 to m23 at rows 0 to 19, and nothing at
        // row 20.
        assertEquals("m4", text(rowOf(c, R.id.listview, 0), R.id.tv_content));
        assertEquals("m23", text(row(c, R.id.listview, 19), R.id.tv_content));
        assertTrue(row(c, R.id.listview, 20) == null);
        // A message sent meanwhile is not loaded again with the older ones.
        send(c, "m24");
        // onRefresh puts m1 to m3 in front, so m23 moves from row 19 to row 22, and m24 appears
        // once, at row 23.
        c.onRefresh();
        assertEquals("m1", text(rowOf(c, R.id.listview, 0), R.id.tv_content));
        assertEquals("m23", text(row(c, R.id.listview, 22), R.id.tv_content));
        assertEquals("m24", text(row(c, R.id.listview, 23), R.id.tv_content));
        pamSide.ws.close(1000, null);
    }
}
