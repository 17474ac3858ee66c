/*
 * Robolectric tests that drive the app's main screen against a stub server, covering the tab
 * shell, the Sparks card stack, the Buzz feed and the Me tab. Each test creates users through the
 * app's own ApiService, stores one as the session and builds ActivityMain. It then clicks views,
 * dispatches touch events and checks the results: view state, shown dialogs, started intents, the
 * left_like_num preference, and server state read back through the same API. The helpers find
 * cards, rows and dialogs, send a socket chat, fake an installed Play Store and sign a VIP
 * purchase. The socket singleton is shared between tests, so the @After method disconnects it.
 */
package com.syvetor.nsaster;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.syvetor.nsaster.activity.*;
import com.syvetor.nsaster.common.*;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.model.*;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.ApiService;
import com.syvetor.nsaster.websocket.*;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7, J8, J9, J14: the main screen shell, sparks, buzz and the me tab. */
public class MainScreenJobsTest extends JobTestSupport {

    /**
     * Every server-side check and setup step uses the app's own ApiService, and each request is
     * run inline with execute(), so its answer is known before the next test step.
     */
    private static ApiService api() {
        return ApiClient.getApiService();
    }

    /** Sends one chat frame through the app's socket as the stored user; returns the answer ("ack..." or the error). */
    private static String chat(int toId, String text) throws Exception {
        // A one-slot array lets the anonymous callback store the result and the waitFor condition
        // read it back.
        final String[] answer = new String[1];
        WsSendInfo req = new WsSendInfo();
        req.type = "chat";
        req.to_id = String.valueOf(toId);
        req.text = text;
        req.reqCount = 1;
        // nanoTime gives each frame its own request id, so two chats in one test do not share an
        // id.
        req.reqId = System.nanoTime();
        WsManagerNew.getInstance().sendReq(req, new ICallback() {
            @Override
            public void onSuccess(Object o) {
                // Successful answers start with "ack", which callers check with startsWith, so the
                // rest of the text can be anything.
                answer[0] = "ack " + o;
            }

            @Override
            public void onFail(WsSendInfo o, String msg) {
                // The failure message is returned unchanged; the shell test expects exactly
                // "error" once the socket has been closed.
                answer[0] = msg;
            }
        }, 10000);
        // Returns only after one of the two callbacks has filled the slot.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * The session is stored before the activity is built so ActivityMain starts as that user, and
     * pump(300) lets its startup work run before the test looks at views.
     */
    private static ActivityMain openMain(UserInfo user) throws Exception {
        storeSession(user);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pump(300);
        return main;
    }

    /**
     * Finds the fragment by class among those attached to the activity, not by pager position, and
     * returns its root view. Both the Sparks and the Buzz views are reached through
     * Fragment_Main_1.
     */
    private static View tab(ActivityMain main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        // Fails the test outright when no fragment of that type is attached yet.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The showing Dialog_Model whose title or message is the given string, or null. */
    private static Dialog modelDialog(int textId) {
        // Resolves the string resource first, so the match compares visible text and not ids.
        String text = RuntimeEnvironment.getApplication().getString(textId);
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Walks from newest to oldest so the most recent showing match wins, and dismissed dialogs
        // are skipped by the isShowing check.
        for (int k = all.size() - 1; k >= 0; k--) {
            Dialog d = all.get(k);
            // A dialog may lack either view, so both lookups are null-checked before their text is
            // compared.
            TextView m = d.findViewById(R.id.tv_model_message), t = d.findViewById(R.id.tv_model_title);
            if (d.isShowing() && ((m != null && text.contentEquals(m.getText())) || (t != null && text.contentEquals(t.getText()))))
                return d;
        }
        return null;
    }

    private static Dialog profileTip() {
        // Returns the first Dialog_Profile_Tip that is still showing, or null, which the
        // thirty-swipe test checks before every pass.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Dialog_Profile_Tip && d.isShowing()) return d;
        return null;
    }

    /** The bound row at a list position, scrolled into view. */
    private static View row(RecyclerView list, int k) throws Exception {
        // The layout manager only returns views for laid-out positions, so the list is scrolled
        // and pumped before the lookup. Otherwise findViewByPosition could give null for far rows.
        list.scrollToPosition(k);
        pump(100);
        return list.getLayoutManager().findViewByPosition(k);
    }

    private static Intent started(Activity a) {
        // Each call takes the next started intent off the shadow's queue, so tests must read
        // intents in the order the app started them.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", i);
        return i;
    }

    private static void assertStarted(Activity a, Class<?> type) {
        // Compares the component's class name, so it only works for explicit intents.
        assertEquals(type.getName(), started(a).getComponent().getClassName());
    }

    /**
     * Registers a package named com.android.vending with the shadow package manager. Before this,
     * the tests expect VIP taps to show the zhifu_tip dialog; after it, they expect ActivityPayVIP
     * to start.
     */
    private static void installPlay() {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        play.applicationInfo = new ApplicationInfo();
        play.applicationInfo.packageName = play.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
    }

    private static int cards(RecyclerView rv) {
        // Gives zero while no adapter is set, so waitFor conditions can be polled before the first
        // load.
        return rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    private static String topName(RecyclerView rv) throws Exception {
        pump(100);
        // The top card is taken to be the last adapter position; for example, with 3 cards it is
        // position 2.
        View top = rv.getLayoutManager().findViewByPosition(cards(rv) - 1);
        return ((TextView) top.findViewById(R.id.tv_name)).getText().toString();
    }

    /** A finger drag over the top card of the stack. */
    private static void drag(RecyclerView rv, float dx, float dy) throws Exception {
        pump(100);
        View top = rv.getLayoutManager().findViewByPosition(cards(rv) - 1);
        // The drag starts at the centre of the top card, in RecyclerView coordinates.
        float x = top.getLeft() + top.getWidth() / 2f, y = top.getTop() + top.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten ACTION_MOVE events, 10 ms apart, each cover one tenth of the offset. For dx = 400, x
        // advances 40 px per step, and ACTION_UP lands on the full offset at t + 110.
        for (int i = 1; i <= 10; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // A long pump lets the swipe animation and any request it triggers finish before the
        // caller checks cards or counts.
        pump(1000);
    }

    private static int likedCount(UserInfo u) throws Exception {
        // Counts the users the server lists as liked, reading one query of up to 50; a null list
        // counts as zero.
        UserInfoList l = api().queryYouLikeUsers(u.access.token, 1, 50).execute().body().data;
        return l.users == null ? 0 : l.users.size();
    }

    private static String png() throws Exception {
        // Writes an 8 by 6 RGB PNG to a temp file, whose path serves as a picked picture.
        File f = File.createTempFile("pic", ".png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }

    private static String base64Png() throws Exception {
        // The same kind of picture as Base64 text, the form postMoment takes for its picture
        // argument.
        return Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(new File(png()).toPath()));
    }

    /** Makes the user VIP the only way the server allows: a purchase signed with the Play key. */
    private static void buyVip(UserInfo u) throws Exception {
        // Each call makes a fresh 1024-bit RSA pair and hands the public half to the stub server,
        // so the server accepts signatures made here with the private half.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair keys = g.generateKeyPair();
        server.setPlayPublicKey(keys.getPublic());
        // The server creates the order first, and its trx_id appears both inside the signed JSON
        // and as the last argument of VerifyGooglePay.
        OrderInfo order = api().requestPay(u.access.token, "vip_1_month").execute().body().data;
        String data = "{\"orderId\":\"" + order.trx_id + "\",\"productId\":\"vip_1_month\"}";
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        // The signature covers the UTF-8 bytes of exactly this string, so the same string must be
        // sent as the purchase data.
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(sig.sign());
        // Status 200 is required, so a rejected signature fails the calling test here rather than
        // later.
        assertEquals(200, api().VerifyGooglePay(u.access.token, data, signature, order.trx_id).execute().body().status);
    }

    @After
    public void closeSocket() {
        // The socket manager is a singleton that outlives each test; disconnecting keeps one
        // test's connection from carrying into the next.
        WsManagerNew.getInstance().disconnect();
    }

    @Test
    public void shellTabsBadgeGpsSocketAndBack() throws Exception {
        UserInfo bob = createUser("ShellBob", 1, 2, "1990-01-01", "Bob here");
        UserInfo ann = createUser("ShellAnn", 2, 1, "1992-02-02", "Ann here");
        storeSession(bob);
        // Bob sends Ann one chat before she opens the app, so her unread badge on bottom item 4 is
        // expected to read "1".
        WsManagerNew.getInstance().init();
        assertTrue(chat(ann.user_id, "hello Ann").startsWith("ack"));
        WsManagerNew.getInstance().disconnect();

        storeSession(ann);
        // Location permission, an enabled GPS provider and a last known fix are set before the
        // activity is built. The server is then expected to hold Ann's position as the string
        // "34.05,-118.25".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(34.05);
        here.setLongitude(-118.25);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = controller.get();
        TextView badge = main.findViewById(R.id.layout_bottom_item4).findViewById(R.id.tv_unread_cnt);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        assertEquals("34.05,-118.25", server.gps("shellann@example.com"));

        ViewPager pager = main.findViewById(R.id.viewpager_main);
        assertEquals(5, pager.getAdapter().getCount());
        // The clicks start at item 2 and end at item 1, so every click changes the page. The
        // expected index is (k + 1) % 5: item2 gives 1, and so on up to item5 giving 4, then item1
        // wraps to 0.
        int[] items = {R.id.layout_bottom_item2, R.id.layout_bottom_item3, R.id.layout_bottom_item4, R.id.layout_bottom_item5, R.id.layout_bottom_item1};
        int[] labels = {R.id.tv_bottom_2, R.id.tv_bottom_3, R.id.tv_bottom_4, R.id.tv_bottom_5, R.id.tv_bottom_1};
        int on = main.getResources().getColor(R.color.bottom_color_on);
        for (int k = 0; k < items.length; k++) {
            main.findViewById(items[k]).performClick();
            pump(100);
            assertEquals((k + 1) % 5, pager.getCurrentItem());
            assertEquals(on, ((TextView) main.findViewById(labels[k])).getCurrentTextColor());
        }

        // Back on the main screen is consumed and moves the task to the back instead of finishing
        // the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // Destroying the activity must close the socket, so a later chat fails with "error", and
        // must unregister the buzz_post broadcast receiver.
        controller.pause().stop().destroy();
        assertEquals("error", chat(bob.user_id, "socket closed"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.syvetor.nsaster.buzz_post")));
    }

    @Test
    public void sparksLikePassAndOpenProfile() throws Exception {
        createUser("SparkCara", 2, 1, "1991-03-03", "Cara here");
        createUser("SparkDora", 2, 1, "1993-04-04", "Dora here");
        createUser("SparkEva", 2, 1, "1994-05-05", "Eva here");
        UserInfo ed = createUser("SparkEd", 1, 2, "1989-05-05", "Ed here");
        ActivityMain main = openMain(ed);
        // A new non-VIP user is expected to start with 20 likes in the left_like_num preference
        // once the main screen has opened.
        assertEquals(20, prefs().getInt("left_like_num", 0));
        View sparks = tab(main, Fragment_Main_1.class), buttons = sparks.findViewById(R.id.layout_card_buttons);
        RecyclerView rv = sparks.findViewById(R.id.recycler_view);
        // At least three cards are needed: one to like, one to pass and one whose picture is
        // tapped.
        waitFor(() -> cards(rv) >= 3 && rv.getChildCount() > 0);
        int n = cards(rv);
        String first = topName(rv);
        buttons.findViewById(R.id.img_like).performClick();
        // A like lowers the quota from 20 to 19 and removes the top card, and the server then
        // lists exactly that one user as liked.
        waitFor(() -> prefs().getInt("left_like_num", 0) == 19 && cards(rv) == n - 1);
        UserInfoList liked = api().queryYouLikeUsers(ed.access.token, 1, 50).execute().body().data;
        assertEquals(1, liked.users.size());
        assertEquals(first, liked.users.get(0).nickname);

        // A pass removes the card but leaves both the server's like count and the local quota
        // unchanged.
        buttons.findViewById(R.id.img_like_no).performClick();
        waitFor(() -> cards(rv) == n - 2);
        assertEquals(1, likedCount(ed));
        assertEquals(19, prefs().getInt("left_like_num", 0));

        String third = topName(rv);
        // After two removals, the top card sits at position n - 3. Tapping its picture opens the
        // profile screen with that card's nickname as an extra.
        rv.getLayoutManager().findViewByPosition(n - 3).findViewById(R.id.img_pic).performClick();
        Intent open = started(main);
        assertEquals(ActivityUserHomePage.class.getName(), open.getComponent().getClassName());
        assertEquals(third, open.getStringExtra("nickname"));
    }

    @Test
    public void buzzFeedPhotoAndPostMomentWithPicture() throws Exception {
        UserInfo pal = createUser("BuzzPal", 1, 2, "1990-06-06", "Pal here");
        UserInfo viv = createUser("BuzzViv", 2, 1, "1992-07-07", "Viv here");
        // Storage read permission is granted before the screen opens, ahead of the picture-picking
        // step later in this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityMain main = openMain(viv);
        View buzz = tab(main, Fragment_Main_1.class);
        // Pal posts only after Viv's screen is up, so the new-buzz count has to reach the running
        // app and show a positive number.
        assertEquals(200, api().postMoment(pal.access.token, "sunny day", base64Png(), "", "").execute().body().status);
        TextView badge = buzz.findViewById(R.id.tv_buzz_cnt);
        waitFor(() -> badge.getVisibility() == View.VISIBLE && Integer.parseInt(badge.getText().toString()) > 0);

        buzz.findViewById(R.id.layout_buzz).performClick();
        RecyclerView list = buzz.findViewById(R.id.listview_buzz);
        waitFor(() -> list.getAdapter() != null && list.getLayoutManager().findViewByPosition(0) != null);
        // Opening the Buzz list is expected to hide the count badge.
        waitFor(() -> badge.getVisibility() == View.GONE);
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals("sunny day", ((TextView) row.findViewById(R.id.tv_comment)).getText().toString());
        GridView grid = row.findViewById(R.id.gridview_picture);
        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_pic).performClick();
        Intent show = started(main);
        assertEquals(ActivityShowMorePic.class.getName(), show.getComponent().getClassName());
        assertTrue(((List<?>) show.getSerializableExtra("picList")).get(0).toString().matches("http://.*/photos/\\d+\\.png"));

        buzz.findViewById(R.id.layout_top_buzz).performClick();
        pump(200);
        // Tapping the top Buzz area is expected to show Dialog_Add_Buzz as the newest dialog.
        Dialog add = ShadowDialog.getLatestDialog();
        assertTrue(add instanceof Dialog_Add_Buzz);
        ((EditText) add.findViewById(R.id.et_content)).setText("my first buzz");
        add.findViewById(R.id.layout_pic_1).performClick();
        pump(200);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is started for a result with a maximum of 3 pictures.
        assertEquals(3, pick.intent.getIntExtra("maxCount", 0));
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(png());
        // The result is delivered to main the way the picker would send it, under select_result.
        // The first slot's delete icon then becomes visible.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
        assertEquals(View.VISIBLE, add.findViewById(R.id.img_del_1).getVisibility());
        add.findViewById(R.id.img_post).performClick();
        // After posting, the newest feed row must show the new text, and the server must hold it
        // with one photo.
        waitFor(() -> {
            View r = list.getLayoutManager().findViewByPosition(0);
            return r != null && ((TextView) r.findViewById(R.id.tv_comment)).getText().toString().equals("my first buzz");
        });
        MomentInfoList mine = api().queryMyBuzz(viv.access.token, 1, 20, viv.user_id).execute().body().data;
        assertEquals("my first buzz", mine.moments.get(0).text);
        assertEquals(1, mine.moments.get(0).photos.size());
        ViewGroup meBuzz = tab(main, Fragment_Main_5.class).findViewById(R.id.layout_info_mybuzz);
        // The Me tab's own-buzz area is expected to list this single moment.
        waitFor(() -> meBuzz.getChildCount() == 1);
    }

    @Test
    public void meTabShowsProfileAndOpensEachScreen() throws Exception {
        UserInfo pal = createUser("MePal", 1, 2, "1990-08-08", "Pal again");
        UserInfo meg = createUser("MeMeg", 2, 1, "1991-09-09", "Meg bio");
        // Six comments are posted, but the Me tab is expected to list five of them and show the
        // "more" link.
        for (int k = 1; k <= 6; k++)
            assertEquals(200, api().postComment(pal.access.token, "comment " + k, meg.user_id).execute().body().status);
        assertEquals(200, api().postMoment(meg.access.token, "meg moment", "", "", "").execute().body().status);
        ActivityMain main = openMain(meg);
        main.findViewById(R.id.layout_bottom_item5).performClick();
        View me = tab(main, Fragment_Main_5.class);
        assertEquals("MeMeg", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Meg bio", ((TextView) me.findViewById(R.id.tv_about_me)).getText().toString());
        assertEquals(5, ((ViewGroup) me.findViewById(R.id.layout_comments_info)).getChildCount());
        assertEquals(View.VISIBLE, me.findViewById(R.id.tv_comment_more).getVisibility());
        assertEquals(1, ((ViewGroup) me.findViewById(R.id.layout_info_mybuzz)).getChildCount());

        // Links and screens are paired by index; img_edit and img_edit_detail both open
        // ActivityUpdateInfo.
        int[] links = {R.id.img_edit, R.id.img_edit_detail, R.id.img_edit_aboutme, R.id.img_edit_lookfor, R.id.img_head,
                R.id.img_setting, R.id.img_edit_date_idea};
        Class<?>[] screens = {ActivityUpdateInfo.class, ActivityUpdateInfo.class, ActivityUpdateDes.class,
                ActivityUpdateLookingfor.class, ActivityUpdatePhoto.class, ActivitySetting.class, ActivityUpdateDateIdea.class};
        for (int k = 0; k < links.length; k++) {
            me.findViewById(links[k]).performClick();
            assertStarted(main, screens[k]);
        }
        me.findViewById(R.id.tv_comment_more).performClick();
        Intent more = started(main);
        assertEquals(ActivityComment.class.getName(), more.getComponent().getClassName());
        assertEquals(meg.user_id, more.getIntExtra("user_id", 0));
        me.findViewById(R.id.img_edit_mybuzz).performClick();
        Intent buzz = started(main);
        assertEquals(ActivityMyBuzz.class.getName(), buzz.getComponent().getClassName());
        assertEquals(meg.user_id, buzz.getIntExtra("user_id", 0));

        // Without Play installed, the VIP row shows the zhifu_tip dialog. After installPlay, the
        // same tap opens ActivityPayVIP with index 0.
        me.findViewById(R.id.layout_vip).performClick();
        assertNotNull(modelDialog(R.string.zhifu_tip));
        installPlay();
        me.findViewById(R.id.layout_vip).performClick();
        Intent pay = started(main);
        assertEquals(ActivityPayVIP.class.getName(), pay.getComponent().getClassName());
        assertEquals(0, pay.getIntExtra("index", -1));

        // The about-me text is saved from a separately built activity, and the Me tab must show
        // the new text without any further tap.
        ActivityUpdateDes des = Robolectric.buildActivity(ActivityUpdateDes.class).setup().get();
        ((EditText) des.findViewById(R.id.et_content)).setText("Meg, rewritten");
        des.findViewById(R.id.base_layout_top_right).performClick();
        TextView about = me.findViewById(R.id.tv_about_me);
        waitFor(() -> about.getText().toString().equals("Meg, rewritten"));
    }

    @Test
    public void forcedUpdateDialogBelowTheServersLowestVersion() throws Exception {
        storeSession(createUser("OldApp", 1, 2, "1990-01-01", "Old app"));
        // The system property gives the stub server a minimum version, and it is cleared in
        // finally so the second run below, and later tests, see none.
        System.setProperty("stubserver.min_version", "1.0.1");
        try {
            Robolectric.buildActivity(ActivitySplash.class).setup();
            ActivityMain main = next(ActivityMain.class);
            waitFor(() -> modelDialog(R.string.update_app_notice) != null);
            Dialog d = modelDialog(R.string.update_app_notice);
            // The update dialog cannot be cancelled, and its positive button opens the market URI
            // for the app's package.
            assertFalse(shadowOf(d).isCancelable());
            d.findViewById(R.id.tv_model_positive).performClick();
            assertEquals("market://details?id=com.syvetor.nsaster", started(main).getDataString());
            d.dismiss();
        } finally {
            System.clearProperty("stubserver.min_version");
        }
        // The second run has no minimum version, so no update dialog may appear, even after a
        // one-second pump.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        next(ActivityMain.class);
        pump(1000);
        assertNull(modelDialog(R.string.update_app_notice));
    }

    @Test
    public void likeQuotaAlertAndVipPrompt() throws Exception {
        List<UserInfo> women = new ArrayList<>();
        // Quin likes 14 of the 19 women through the API before opening the app, so the quota reads
        // 6, which is 20 - 14.
        for (int k = 0; k < 19; k++) women.add(createUser("QuotaW" + k, 2, 1, "1990-01-01", null));
        createUser("QuotaMan", 1, 2, "1990-01-01", "Quota man");
        createUser("QuotaMax", 1, 2, "1990-01-01", "Quota max");
        UserInfo quin = createUser("QuotaQuin", 2, 1, "1992-01-01", "Quin here");
        for (int k = 0; k < 14; k++) assertEquals(200, api().likeUser(quin.access.token, women.get(k).user_id).execute().body().status);
        ActivityMain main = openMain(quin);
        assertEquals(6, prefs().getInt("left_like_num", 0));
        View sparks = tab(main, Fragment_Main_1.class), like = sparks.findViewById(R.id.layout_card_buttons).findViewById(R.id.img_like);
        RecyclerView rv = sparks.findViewById(R.id.recycler_view);
        waitFor(() -> cards(rv) >= 2 && rv.getChildCount() > 0);
        int n = cards(rv);

        // With 6 likes left, a tap lowers the quota to 5 and the server count to 15. The
        // Dialog_Like_Alert shows 5, and its message mentions 20.
        like.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Like_Alert);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("5", ((TextView) alert.findViewById(R.id.tv_alert_num)).getText().toString());
        assertTrue(((TextView) alert.findViewById(R.id.tv_msg)).getText().toString().contains("20"));
        assertEquals(5, prefs().getInt("left_like_num", 0));
        assertEquals(15, likedCount(quin));
        alert.dismiss();

        // The last five likes are made through the API, so the server count reaches 20 while the
        // local quota still reads 5. The next tap then shows zhifu_tip and the count stays at 20.
        for (int k = 14; k < 19; k++) assertEquals(200, api().likeUser(quin.access.token, women.get(k).user_id).execute().body().status);
        like.performClick();
        waitFor(() -> modelDialog(R.string.zhifu_tip) != null);
        assertEquals(20, likedCount(quin));
        assertEquals(n - 2, cards(rv));
        modelDialog(R.string.zhifu_tip).findViewById(R.id.tv_model_positive).performClick();
        assertNull(modelDialog(R.string.zhifu_tip));

        // Storing the session again is expected to bring the local quota down to 0, matching the
        // server.
        storeSession(quin);
        assertEquals(0, prefs().getInt("left_like_num", -1));
        // With no likes left, a tap shows the prompt without removing a card, even after a pump.
        like.performClick();
        assertNotNull(modelDialog(R.string.zhifu_tip));
        pump(500);
        assertEquals(n - 2, cards(rv));
        installPlay();
        like.performClick();
        Intent pay = started(main);
        assertEquals(ActivityPayVIP.class.getName(), pay.getComponent().getClassName());
        assertEquals(0, pay.getIntExtra("index", -1));
        // A full-width right drag with no likes left starts the pay screen and leaves the server
        // count at 20.
        drag(rv, rv.getWidth(), 0);
        assertStarted(main, ActivityPayVIP.class);
        assertEquals(20, likedCount(quin));
        // A card swiped right without likes left comes back onto the stack (drawn as a frame would).
        drag(rv, rv.getWidth() * 0.7f, 0);
        assertStarted(main, ActivityPayVIP.class);
        // Each poll draws the list on a bare Canvas so the settle-back work runs. The card at n -
        // 3 must end with zero horizontal translation.
        waitFor(() -> {
            rv.draw(new Canvas());
            return rv.getLayoutManager().findViewByPosition(n - 3).getTranslationX() == 0;
        });
    }

    @Test
    public void undoIsForVipOnly() throws Exception {
        createUser("UndoAda", 2, 1, "1990-01-01", "Ada here");
        createUser("UndoBea", 2, 1, "1990-01-01", "Bea here");
        UserInfo uma = createUser("UndoUma", 1, 2, "1990-01-01", "Uma here");
        ActivityMain main = openMain(uma);
        View sparks = tab(main, Fragment_Main_1.class), buttons = sparks.findViewById(R.id.layout_card_buttons);
        RecyclerView rv = sparks.findViewById(R.id.recycler_view);
        // Two cards are needed: one to pass and one that stays on top while the undo is tried.
        waitFor(() -> cards(rv) >= 2 && rv.getChildCount() > 0);
        int n = cards(rv);
        String passed = topName(rv);
        buttons.findViewById(R.id.img_like_no).performClick();
        waitFor(() -> cards(rv) == n - 1);

        // Undo as a non-VIP without Play shows zhifu_tip. With Play, it shows only_for_vip, whose
        // positive button opens the pay screen with index 4. The card count stays at n - 1
        // throughout.
        buttons.findViewById(R.id.img_back).performClick();
        modelDialog(R.string.zhifu_tip).findViewById(R.id.tv_model_positive).performClick();
        installPlay();
        buttons.findViewById(R.id.img_back).performClick();
        modelDialog(R.string.only_for_vip).findViewById(R.id.tv_model_positive).performClick();
        Intent pay = started(main);
        assertEquals(ActivityPayVIP.class.getName(), pay.getComponent().getClassName());
        assertEquals(4, pay.getIntExtra("index", -1));
        pump(300);
        assertEquals(n - 1, cards(rv));

        // After the purchase, the session is stored again so the VIP status is picked up. One undo
        // then brings the passed card back on top, and a second undo adds nothing.
        buyVip(uma);
        storeSession(uma);
        buttons.findViewById(R.id.img_back).performClick();
        pump(300);
        assertEquals(n, cards(rv));
        assertEquals(passed, topName(rv));
        buttons.findViewById(R.id.img_back).performClick();
        pump(300);
        assertEquals(n, cards(rv));
    }

    @Test
    public void swipeRightOrUpLikesLeftOrDownPasses() throws Exception {
        for (int k = 0; k < 5; k++) createUser("SwipeM" + k, 1, 2, "1990-01-01", "Swipe man");
        UserInfo sam = createUser("SwipeSam", 2, 1, "1990-01-01", "Sam here");
        ActivityMain main = openMain(sam);
        RecyclerView rv = tab(main, Fragment_Main_1.class).findViewById(R.id.recycler_view);
        waitFor(() -> cards(rv) >= 5 && rv.getChildCount() > 0);
        int n = cards(rv);
        // Drags go right, up, left and down, scaled by the list's width or height. The liked
        // counts 1, 2, 2, 2 mean right and up like, while left and down pass, and the quota equals
        // 20 minus that count.
        float[][] moves = {{1, 0}, {0, -1}, {-1, 0}, {0, 1}};
        int[] likes = {1, 2, 2, 2};
        for (int k = 0; k < moves.length; k++) {
            String top = topName(rv);
            drag(rv, moves[k][0] * rv.getWidth(), moves[k][1] * rv.getHeight());
            // Cards left after move k is n - k - 1; with n = 5 that gives 4, 3, 2, 1.
            int left = n - k - 1;
            waitFor(() -> cards(rv) == left);
            assertFalse(top.equals(topName(rv)));
            assertEquals(likes[k], likedCount(sam));
            assertEquals(20 - likes[k], prefs().getInt("left_like_num", 0));
        }
    }

    @Test
    public void emptyStackReloadsAndThirtiethSwipeShowsProfileTip() throws Exception {
        // Only TipCouple ever shows as Tom's card, so each pass empties the stack and a new
        // adapter reloads that same single card.
        createUser("TipCouple", 3, 1, "1990-01-01", "We are two");
        UserInfo tom = createUser("TipTom", 1, 3, "1990-01-01", "Tom here");
        ActivityMain main = openMain(tom);
        View sparks = tab(main, Fragment_Main_1.class), pass = sparks.findViewById(R.id.layout_card_buttons).findViewById(R.id.img_like_no);
        RecyclerView rv = sparks.findViewById(R.id.recycler_view);
        waitFor(() -> cards(rv) == 1 && rv.getChildCount() > 0);
        // The tip must not appear before any of the 30 passes, and must appear after the
        // thirtieth. Tapping its image moves the pager to page 4.
        for (int k = 1; k <= 30; k++) {
            assertNull(profileTip());
            RecyclerView.Adapter before = rv.getAdapter();
            pass.performClick();
            // Comparing adapters proves a reload happened, since the single card coming back alone
            // would not show one.
            waitFor(() -> rv.getAdapter() != before && cards(rv) == 1 && rv.getChildCount() > 0);
            assertEquals("TipCouple", topName(rv));
        }
        Dialog tip = profileTip();
        assertNotNull(tip);
        tip.findViewById(R.id.img_tip).performClick();
        ViewPager pager = main.findViewById(R.id.viewpager_main);
        waitFor(() -> pager.getCurrentItem() == 4);
    }

    @Test
    public void buzzRowTapsPagingAndPullToRefresh() throws Exception {
        UserInfo pete = createUser("RowPete", 1, 2, "1990-01-01", "Pete here");
        UserInfo rita = createUser("RowRita", 2, 1, "1990-01-01", "Rita here");
        // Pete posts 21 fillers, likes Rita, comments on her page and chats to her, and then Rita
        // posts her own moment.
        for (int k = 0; k < 21; k++) api().postMoment(pete.access.token, "filler " + k, "", "", "").execute();
        api().likeUser(pete.access.token, rita.user_id).execute();
        api().postComment(pete.access.token, "nice page", rita.user_id).execute();
        storeSession(pete);
        WsManagerNew.getInstance().init();
        assertTrue(chat(rita.user_id, "hi Rita").startsWith("ack"));
        WsManagerNew.getInstance().disconnect();
        api().postMoment(rita.access.token, "my own", "", "", "").execute();

        ActivityMain main = openMain(rita);
        View buzz = tab(main, Fragment_Main_1.class);
        buzz.findViewById(R.id.layout_buzz).performClick();
        RecyclerView list = buzz.findViewById(R.id.listview_buzz);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The first load shows 21 rows. The top four are, in order, her own moment, the message,
        // the comment and the like.
        assertEquals(21, list.getAdapter().getItemCount());
        String[] texts = {"my own", "sent you a message", "nice page", "liked you"};
        for (int k = 0; k < 4; k++)
            assertEquals(texts[k], ((TextView) row(list, k).findViewById(R.id.tv_comment)).getText().toString());
        // Tapping her own moment starts nothing.
        row(list, 0).findViewById(R.id.layout_item).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The like row hides the liker as "Someone". Tapping it shows zhifu_tip without Play, and
        // with Play opens the pay screen with index 1.
        assertEquals("Someone", ((TextView) row(list, 3).findViewById(R.id.tv_name)).getText().toString());
        row(list, 3).findViewById(R.id.layout_item).performClick();
        modelDialog(R.string.zhifu_tip).findViewById(R.id.tv_model_positive).performClick();
        installPlay();
        row(list, 3).findViewById(R.id.layout_item).performClick();
        Intent pay = started(main);
        assertEquals(ActivityPayVIP.class.getName(), pay.getComponent().getClassName());
        assertEquals(1, pay.getIntExtra("index", -1));
        // The message row opens ActivityMessage, and the comment row opens ActivityUserHomePage,
        // both with Pete's user id.
        row(list, 1).findViewById(R.id.layout_item).performClick();
        Intent chatIntent = started(main);
        assertEquals(ActivityMessage.class.getName(), chatIntent.getComponent().getClassName());
        assertEquals(pete.user_id, chatIntent.getIntExtra("user_id", 0));
        row(list, 2).findViewById(R.id.layout_item).performClick();
        Intent home = started(main);
        assertEquals(ActivityUserHomePage.class.getName(), home.getComponent().getClassName());
        assertEquals(pete.user_id, home.getIntExtra("user_id", 0));

        // Keeps scrolling down until more rows load. Only the total field of the queryBuzz answer
        // is used, to set the expected count: min(40, total) + 1.
        waitFor(() -> {
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() > 21;
        });
        int total = api().queryBuzz(rita.access.token, 1, 1).execute().body().data.total;
        assertEquals(Math.min(40, total) + 1, list.getAdapter().getItemCount());
        // Back from Sparks, the feed is as it was: the page loaded last is not appended again.
        buzz.findViewById(R.id.layout_sparks).performClick();
        buzz.findViewById(R.id.layout_buzz).performClick();
        pump(500);
        assertEquals(Math.min(40, total) + 1, list.getAdapter().getItemCount());

        // A new moment is posted first, so the pull-to-refresh has fresh content to bring in.
        api().postMoment(pete.access.token, "fresh news", "", "", "").execute();
        list.scrollToPosition(0);
        pump(300);
        SwipeRefreshLayout srl = buzz.findViewById(R.id.swipe_refresh_widget_buzz);
        float x = srl.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The pull goes from y = 20 to 620 in ten 60 px steps, 20 ms apart, which is expected to
        // leave the widget refreshing.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 10; i++)
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 20 + 60 * i, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue(srl.isRefreshing());
        // The widget calls its listener when its spinner animation ends, which needs real drawing: call it as that end does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        // After the refresh the list resets to one page of 21 rows, with the new moment on top.
        waitFor(() -> {
            View r = list.getLayoutManager().findViewByPosition(0);
            return list.getAdapter().getItemCount() == 21 && r != null
                    && ((TextView) r.findViewById(R.id.tv_comment)).getText().toString().equals("fresh news");
        });
    }
}
