/*
 * Robolectric tests that drive the profile screens against the live API: each test creates users
 * and content through ApiService, stores a session, builds an activity, taps its views and then
 * checks both what the screen shows and what the server returns afterwards. The static helpers
 * wrap Retrofit calls with a status check, open activities with a user_id extra, reach dialogs,
 * popups, toasts and broadcasts through Robolectric shadows, and drive RecyclerView paging and the
 * pull-to-refresh gesture. ShadowDialog, ShadowToast and the application shadow are shared across
 * steps, so helpers such as popup() only return the right object when called right after the tap
 * that shows it. A session is stored before any activity is built.
 */
package com.syvetor.nsaster;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.nsaster.activity.ActivityComment;
import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivityMyBuzz;
import com.syvetor.nsaster.activity.ActivityUpdateDateIdea;
import com.syvetor.nsaster.activity.ActivityUpdateDes;
import com.syvetor.nsaster.activity.ActivityUpdateInfo;
import com.syvetor.nsaster.activity.ActivityUpdateLookingfor;
import com.syvetor.nsaster.activity.ActivityUpdatePhoto;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.common.Dialog_Like_Alert;
import com.syvetor.nsaster.common.Fragment_Main_5;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.ApiService;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import retrofit2.Call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 to J20: user home page, my buzz, comments, edit profile. */
public class ProfileJobsTest extends JobTestSupport {

    /**
     * One generator shared by every test, so that nicknames stay unique across users created in
     * the same run.
     */
    private static final Random RND = new Random();

    private static String nick(String p) {
        // nextInt(1000000000) already lies in 0..999999999, so nick("Own") gives something like
        // "Own123456789" with at most nine digits added.
        return p + Math.abs(RND.nextInt(1000000000));
    }

    private static ApiService api() {
        return ApiClient.getApiService();
    }

    /**
     * Runs the request on the calling thread. The server's error text becomes the message when
     * status is not 200, and the payload is handed back so that setup steps can chain on it.
     */
    private static <T> T ok(Call<Result<T>> call) throws Exception {
        // Retrofit gives a null body for a non-2xx HTTP reply, so such a reply fails on the next
        // line with an exception rather than an assertion.
        Result<T> r = call.execute().body();
        assertEquals(r.error, 200, r.status);
        return r.data;
    }

    private static UserInfo fetch(UserInfo u) throws Exception {
        // The account as its owner reads it; tests use this to confirm what a screen saved.
        return ok(api().getUserInfo(u.access.token, 1, 1));
    }

    private static UserInfo seen(UserInfo viewer, UserInfo u) throws Exception {
        // The target as the viewer sees it: is_liked, is_bookmarked and is_blocked are read from
        // here as the viewer's view of that user.
        return ok(api().getUserInfoById(viewer.access.token, u.user_id, 0, 0));
    }

    /** A real PNG file of the given size. */
    private static int[] size(String url) throws Exception {
        // Downloads the image at the URL and returns {width, height}; the photo test uses it to
        // tell a rotated upload from an unrotated one.
        BufferedImage img = ImageIO.read(new URL(url));
        return new int[]{img.getWidth(), img.getHeight()};
    }

    private static <T extends Activity> T open(Class<T> type, int userId) {
        // Drops the controller; tests that need to pause, stop or restart the activity use page()
        // instead.
        return page(type, userId).get();
    }

    private static <T extends Activity> ActivityController<T> page(Class<T> type, int userId) {
        // Every screen opened this way gets the target's user_id and a fixed placeholder nickname;
        // the screens tested here read user_id to choose whose data to load.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("user_id", userId)
                .putExtra("nickname", "x");
        // setup() takes the activity through create, start and resume, so its views exist and its
        // first loads have been started by the time it returns.
        return Robolectric.buildActivity(type, in).setup();
    }

    private static void save(Activity a) {
        // The same top-right view acts as Save on the edit screens and as the menu opener on the
        // user home page, as the tests below use it.
        a.findViewById(R.id.base_layout_top_right).performClick();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    private static PopupWindow popup() {
        // Returns the popup shown most recently anywhere in the application, so it must be called
        // after the tap that opens the wanted popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps a row of the area popup; the list view then counts what its adapter counts. */
    private static void areaRow(PopupWindow area, int row) {
        // Each tap on a header row swaps which list the popup shows.
        area.getContentView().findViewById(row).performClick();
        ListView list = area.getContentView().findViewById(R.id.listview_data);
        // ListView keeps its own item count and updates it only when the adapter notifies it, so
        // equal counts show that the tap announced its data change.
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void toast(int id) {
        // Compares against the latest toast only, so an older toast with the same text would also
        // pass; ShadowToast.reset() is used where that matters.
        assertEquals(str(id), ShadowToast.getTextOfLatestToast());
    }

    private static Callable<Boolean> finished(final Activity a) {
        // Passed to waitFor, because the edit screens finish only after their server call returns.
        return () -> a.isFinishing();
    }

    private static Callable<Boolean> rows(final RecyclerView list, final int n) {
        // Expects one adapter item beyond the n data rows: rows(list, 30) waits for an item count
        // of 31. The null check covers lists whose adapter is set only after the first page
        // arrives.
        return () -> list.getAdapter() != null && list.getAdapter().getItemCount() == n + 1;
    }

    /** Scrolls the list down until it holds n rows (load more). */
    private static void loadMore(RecyclerView list, int n) throws Exception {
        // At most 40 scrolls of 2000 px, each followed by pump(100), stopping early once the count
        // is reached; the waitFor below still holds the test until the rows arrive if the loop
        // runs out.
        for (int i = 0; i < 40 && list.getAdapter().getItemCount() != n + 1; i++) {
            list.scrollBy(0, 2000);
            pump(100);
        }
        waitFor(rows(list, n));
    }

    private static View row(RecyclerView list, int pos) throws Exception {
        // Scrolling first makes the list lay out and bind the holder; without it
        // findViewHolderForAdapterPosition returns null and the next line throws.
        list.scrollToPosition(pos);
        pump(100);
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static Intent started(Activity a, Class<?> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // different start. A null here, meaning nothing was started, throws instead of failing an
        // assertion.
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), in.getComponent().getClassName());
        return in;
    }

    /** A finger dragged down the list from its top: the pull to refresh gesture. */
    private static void pull(View swipe) throws Exception {
        // All events share one down time, as one gesture must, and each move lands 16 ms after the
        // one before.
        long t = SystemClock.uptimeMillis();
        // Starts near the top at y = 40 so the list is at its top and the drag reads as a refresh,
        // not a scroll.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 40, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves of 60 px carry the finger from y = 100 to y = 640, 600 px in all, then it
            // lifts at the same point.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, 40 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 640, 0));
        // Gives the refresh listener and its network call time to run before the spinner
        // animations are looked at.
        pump(500);
        ViewGroup g = (ViewGroup) swipe;
        // Only children with a started animation are touched, so views that never animated get no
        // end callback.
        for (int i = 0; i < g.getChildCount(); i++) {
            if (!shadowOf(g.getChildAt(i)).getAnimations().isEmpty()) {
                // Robolectric draws no frames, so the spinner's ended animation is reported as a frame would.
                Method end = View.class.getDeclaredMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(g.getChildAt(i));
            }
        }
    }

    /**
     * The home page of another user: photo pager and dots, profile texts, the comment and moment
     * previews, comment posting rules, like and bookmark, the links to other screens, and block,
     * unblock and report from the menu.
     */
    @Test
    public void userHomePageShowsProfileAndActsOnUser() throws Exception {
        final UserInfo owner = createUser(nick("Own"), 2, 1, "1995-03-04", "Owner bio");
        final UserInfo me = createUser(nick("Vis"), 1, 2, "1990-01-01", "Visitor bio");
        // Two photos, so the pager below must hold two pages and two dots.
        ok(api().updateUserPhoto(owner.access.token, "", 2, b64(png(8, 8)), b64(png(8, 8)), null, null, null, null, 0));
        ok(api().updateUserDateIdea(owner.access.token, "A picnic"));
        // Six comments and four moments, more than the previews show, so that both "more" links
        // appear.
        for (int i = 1; i <= 6; i++) ok(api().postComment(me.access.token, "Comment " + i, owner.user_id));
        for (int i = 1; i <= 4; i++) ok(api().postMoment(owner.access.token, "Moment " + i, null, null, null));
        storeSession(me);
        ActivityController<ActivityUserHomePage> ownerPage = page(ActivityUserHomePage.class, owner.user_id);
        final ActivityUserHomePage a = ownerPage.get();
        waitFor(() -> owner.nickname.equals(text(a.getWindow().getDecorView(), R.id.tv_name)));
        View v = a.getWindow().getDecorView();
        assertEquals(2, ((ViewPager) v.findViewById(R.id.viewpager)).getAdapter().getCount());
        ViewGroup dots = (ViewGroup) v.findViewById(R.id.layout_pic_index);
        assertEquals(2, dots.getChildCount());
        ((ViewPager) v.findViewById(R.id.viewpager)).setCurrentItem(1);
        pump(100);
        // Paging to the second photo turns the first dot black and the second white.
        assertEquals(R.mipmap.dian_black, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.dian_white, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals("Owner bio", text(v, R.id.tv_about_me));
        assertEquals("A picnic", text(v, R.id.tv_date_idea));
        assertEquals("Friendship, Dating\n18 - 99", text(v, R.id.tv_look_for));
        final ViewGroup comments = (ViewGroup) v.findViewById(R.id.layout_comments_info);
        // Five of the six comments are shown, newest first.
        assertEquals(5, comments.getChildCount());
        assertTrue(text(comments.getChildAt(0), R.id.tv_name).contains("Comment 6"));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_comment_more).getVisibility());
        assertEquals(3, ((ViewGroup) v.findViewById(R.id.layout_info_mybuzz)).getChildCount());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_buzz_more).getVisibility());

        EditText et = (EditText) v.findViewById(R.id.et_post);
        // A blank comment is refused with a toast and nothing is posted.
        et.setText("   ");
        v.findViewById(R.id.tv_post).performClick();
        toast(R.string.comments_empty_tip);
        // 201 characters is refused; the boundary of 200 passes in
        // homePageTextsFollowTheStoredCodes.
        et.setText(new String(new char[201]).replace('\0', 'x'));
        v.findViewById(R.id.tv_post).performClick();
        toast(R.string.comments_length_tip);
        et.setText(" Nice page ");
        v.findViewById(R.id.tv_post).performClick();
        // The comment is trimmed and shown as the poster's nickname, four non-breaking spaces,
        // then the text.
        waitFor(() -> text(comments.getChildAt(0), R.id.tv_name).equals(me.nickname + "\u00a0\u00a0\u00a0\u00a0Nice page"));

        v.findViewById(R.id.img_xihuan).performClick();
        v.findViewById(R.id.img_guanzhu).performClick();
        waitFor(() -> seen(me, owner).is_liked == 1 && seen(me, owner).is_bookmarked == 1);
        // Lets the first bookmark settle, so the second tap turns it off rather than racing the
        // first request.
        pump(1000);
        v.findViewById(R.id.img_guanzhu).performClick();
        waitFor(() -> seen(me, owner).is_bookmarked == 0);

        v.findViewById(R.id.img_sixin).performClick();
        assertEquals(owner.user_id, started(a, ActivityMessage.class).getIntExtra("user_id", 0));
        v.findViewById(R.id.tv_comment_more).performClick();
        assertEquals(owner.user_id, started(a, ActivityComment.class).getIntExtra("user_id", 0));
        v.findViewById(R.id.tv_buzz_more).performClick();
        assertEquals(owner.user_id, started(a, ActivityMyBuzz.class).getIntExtra("user_id", 0));

        // This opens the menu popup, not a save, on this screen; blocking asks for confirmation.
        save(a);
        popup().getContentView().findViewById(R.id.tv_block).performClick();
        pump(100);
        click(ShadowDialog.getLatestDialog(), R.id.tv_model_positive);
        waitFor(() -> seen(me, owner).is_blocked == 1);
        // The lists that keep is_blocked (likes, messages) hear of it.
        waitFor(() -> lastBlockFlag(owner.user_id) == 1);
        // A second page opened over it: only the page whose menu is used acts on its user.
        final UserInfo other = createUser(nick("Oth"), 2, 1, "1996-01-01", "Other bio");
        // The owner page is stopped but kept alive under the second page, so a block done on the
        // second page must leave the owner's state alone.
        ownerPage.pause().stop();
        ActivityController<ActivityUserHomePage> otherPage = page(ActivityUserHomePage.class, other.user_id);
        final ActivityUserHomePage b = otherPage.get();
        waitFor(() -> other.nickname.equals(text(b.getWindow().getDecorView(), R.id.tv_name)));
        save(b);
        popup().getContentView().findViewById(R.id.tv_block).performClick();
        pump(100);
        click(ShadowDialog.getLatestDialog(), R.id.tv_model_positive);
        waitFor(() -> seen(me, other).is_blocked == 1);
        pump(500);
        // Still blocked: the second page's block did not reach the owner.
        assertEquals(1, seen(me, owner).is_blocked);
        otherPage.pause().stop().destroy();
        ownerPage.restart().resume();
        save(a);
        // Unblocking sends no confirmation dialog here: the tap alone clears is_blocked.
        popup().getContentView().findViewById(R.id.tv_block).performClick();
        waitFor(() -> seen(me, owner).is_blocked == 0);
        waitFor(() -> lastBlockFlag(owner.user_id) == 0);
        // Cleared so that the success toast checked below cannot be an older toast.
        ShadowToast.reset();
        save(a);
        popup().getContentView().findViewById(R.id.tv_report).performClick();
        pump(100);
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.et_content)).setText("Fake profile");
        click(report, R.id.btn_ok);
        waitFor(() -> str(R.string.successfully).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** is_blocked of the last blockuser broadcast about the user, or -1. */
    private static int lastBlockFlag(int userId) {
        // Walks every broadcast the application sent, in order, and keeps the flag from the last
        // match, so a block then an unblock for the same user yields 0; no match leaves -1.
        int flag = -1;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.syvetor.nsaster.blockuser".equals(i.getAction()) && i.getIntExtra("user_id", 0) == userId) {
                flag = i.getIntExtra("is_blocked", -1);
            }
        }
        return flag;
    }

    /**
     * Liking from the home page: the 15th like shows Dialog_Like_Alert and still counts, while the
     * 21st shows the payment tip and is not recorded.
     */
    @Test
    public void likeOnHomePageAlertsAndAsksForVip() throws Exception {
        final UserInfo me = createUser(nick("Lk"), 1, 2, "1990-01-01", "bio");
        UserInfo[] to = new UserInfo[21];
        for (int i = 0; i < to.length; i++) to[i] = createUser(nick("Lt"), 2, 1, "1994-01-01", "bio");
        // to[0]..to[13] are 14 likes through the API, so the tap on to[14] is the 15th.
        for (int i = 0; i < 14; i++) ok(api().likeUser(me.access.token, to[i].user_id));
        storeSession(me);
        ActivityUserHomePage a = open(ActivityUserHomePage.class, to[14].user_id);
        pump(500);
        a.findViewById(R.id.img_xihuan).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_Like_Alert);
        assertEquals(1, seen(me, to[14]).is_liked);
        // Five more through the API bring the total to 20, so the tap on to[20] is the 21st.
        for (int i = 15; i < 20; i++) ok(api().likeUser(me.access.token, to[i].user_id));
        a = open(ActivityUserHomePage.class, to[20].user_id);
        pump(500);
        a.findViewById(R.id.img_xihuan).performClick();
        // The check on the view comes first so the text lookup never runs on a dialog without a
        // message view.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_model_message) != null
                && str(R.string.zhifu_tip).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_model_message)));
        assertEquals(0, seen(me, to[20]).is_liked);
        assertNull(shadowOf(a).getNextStartedActivity());
        // The heart can be tapped again (after becoming VIP, say).
        assertTrue(a.findViewById(R.id.img_xihuan).isClickable());
    }

    /**
     * The moment list of the signed-in user: first page, load more after a network failure, delete
     * by long press with confirmation, pull to refresh, and no delete option on another user's
     * list.
     */
    @Test
    public void myBuzzPagesAndDeletesOwnMomentAfterConfirmation() throws Exception {
        final UserInfo me = createUser(nick("Bz"), 1, 2, "1990-01-01", "bio");
        UserInfo other = createUser(nick("Bo"), 2, 1, "1991-01-01", "bio");
        // 32 moments, so the list needs a first page of 30 and one more load.
        for (int i = 1; i <= 32; i++) ok(api().postMoment(me.access.token, "Moment " + i, null, null, null));
        ok(api().postMoment(other.access.token, "Other moment", null, null, null));
        storeSession(me);
        ActivityMyBuzz a = open(ActivityMyBuzz.class, me.user_id);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.listview);
        waitFor(rows(list, 30));
        assertEquals("Moment 32", text(row(list, 0), R.id.tv_content));
        // Load-more while the network is down, then again once it is back: the failed page comes.
        failingNetwork(() -> list.scrollBy(0, 2000));
        // Scrolling back up lets the next scroll down start a fresh load-more.
        list.scrollBy(0, -1000);
        loadMore(list, 32);
        assertEquals("Moment 1", text(row(list, 31), R.id.tv_content));

        row(list, 0).findViewById(R.id.layout_item).performLongClick();
        pump(100);
        click(ShadowDialog.getLatestDialog(), R.id.tv_model_positive);
        // Counts both the adapter and the server total, so the row must have left the list and the
        // server must have dropped the moment.
        waitFor(() -> list.getAdapter().getItemCount() == 31
                && ok(api().queryMyBuzz(me.access.token, 1, 50, me.user_id)).total == 31);
        assertEquals("Moment 31", text(row(list, 0), R.id.tv_content));
        ok(api().postMoment(me.access.token, "Fresh moment", null, null, null));
        pull(a.findViewById(R.id.swipe_refresh_widget));
        waitFor(() -> "Fresh moment".equals(text(row(list, 0), R.id.tv_content)));

        ActivityMyBuzz b = open(ActivityMyBuzz.class, other.user_id);
        RecyclerView list2 = (RecyclerView) b.findViewById(R.id.listview);
        waitFor(rows(list2, 1));
        // Clears the latest dialog so the null check below shows that the long press opened none.
        ShadowDialog.reset();
        row(list2, 0).findViewById(R.id.layout_item).performLongClick();
        pump(100);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * The comments screen: pages of 20, newest first, and a tap opens the commenter's home page,
     * except when the commenter is the viewer.
     */
    @Test
    public void commentsListPagesNewestFirstAndOpensOtherUsers() throws Exception {
        final UserInfo page = createUser(nick("Cp"), 2, 1, "1993-01-01", "bio");
        final UserInfo me = createUser(nick("Cm"), 1, 2, "1990-01-01", "bio");
        final UserInfo other = createUser(nick("Co"), 1, 2, "1989-01-01", "bio");
        for (int i = 1; i <= 22; i++) {
            // Even numbers come from me and odd ones from other, so Note 22 (row 0) is mine and
            // Note 21 (row 1) is other's.
            ok(api().postComment((i % 2 == 0 ? me : other).access.token, "Note " + i, page.user_id));
        }
        storeSession(me);
        ActivityComment a = open(ActivityComment.class, page.user_id);
        RecyclerView list = (RecyclerView) a.findViewById(R.id.listview);
        waitFor(rows(list, 20));
        assertEquals(me.nickname + "\u00a0\u00a0\u00a0\u00a0Note 22", text(row(list, 0), R.id.tv_name));
        loadMore(list, 22);
        assertTrue(text(row(list, 21), R.id.tv_name).endsWith("Note 1"));

        row(list, 0).findViewById(R.id.layout_item).performClick();
        // Tapping one's own comment starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
        row(list, 1).findViewById(R.id.layout_item).performClick();
        assertEquals(other.user_id, started(a, ActivityUserHomePage.class).getIntExtra("user_id", 0));

        // The page owner, signed in, gets the same first page of 20.
        storeSession(page);
        ActivityComment own = open(ActivityComment.class, page.user_id);
        waitFor(rows((RecyclerView) own.findViewById(R.id.listview), 20));
    }

    private static void pick(int index) {
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_xuanxiang);
        // Choices are taken to be every second child of the option list, so pick(3) taps child 4
        // and pick(1) taps child 0.
        rows.getChildAt(2 * (index - 1)).performClick();
    }

    private static View meTab(ActivityMain main) {
        // The Me tab is found by its fragment type; if none is attached the test fails here with a
        // message.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Fragment_Main_5) return f.getView();
        }
        throw new AssertionError("no Me tab");
    }

    /**
     * Each edit screen saves to the server, finishes, and the Me tab of the running main screen
     * shows the new value.
     */
    @Test
    public void editProfileScreensSaveToServerAndMeTabFollows() throws Exception {
        final UserInfo me = createUser(nick("Ed"), 1, 2, "1990-01-01", "Old bio");
        storeSession(me);
        // Built first so that the later saves reach a Me tab that is already showing.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pump(500);
        final View tab = meTab(main);
        final String name = nick("Nn");

        ActivityUpdateInfo info = Robolectric.buildActivity(ActivityUpdateInfo.class).setup().get();
        ((EditText) info.findViewById(R.id.et_nickname)).setText(name);
        info.findViewById(R.id.layout_birthday).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so (1992, 4, 15) is 15 May, checked below as "1992-05-15".
        dp.updateDate(1992, 4, 15);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        info.findViewById(R.id.layout_height).performClick();
        pick(3);
        info.findViewById(R.id.layout_smoking).performClick();
        pick(2);
        info.findViewById(R.id.layout_location).performClick();
        final PopupWindow area = popup();
        area.getContentView().findViewById(R.id.layout_city).performClick();
        final ListView cities = (ListView) area.getContentView().findViewById(R.id.listview_data);
        // Opening the city list starts a load; more than one entry means it has arrived.
        waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 1);
        // Each areaRow call also checks that the ListView was told of the switch, which is what
        // these repeated taps exercise.
        areaRow(area, R.id.layout_state);    // while the states load, the cities stay listed
        waitFor(() -> cities.getAdapter().getCount() == 5);
        areaRow(area, R.id.layout_state);    // hides the states, shows the city row
        areaRow(area, R.id.layout_city);     // the cities, the states and the countries come back in turn
        areaRow(area, R.id.layout_state);
        areaRow(area, R.id.layout_country);
        areaRow(area, R.id.layout_country);
        areaRow(area, R.id.layout_city);
        // Builds the second city row through the adapter and taps it, choosing that city before
        // Save.
        cities.getAdapter().getView(1, null, cities).findViewById(R.id.layout_item).performClick();
        area.getContentView().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertEquals("San Francisco, California", text(info.getWindow().getDecorView(), R.id.tv_location));
        save(info);
        waitFor(finished(info));
        UserInfo u = fetch(me);
        assertEquals(name, u.nickname);
        assertEquals("1992-05-15", u.birth);
        assertEquals(3, u.plus.height);
        assertEquals(2, u.plus.smoking);
        assertEquals("2", u.city.id);
        // The new nickname is also written to the stored session.
        assertEquals(name, prefs().getString("nickname", ""));
        waitFor(() -> name.equals(text(tab, R.id.tv_name)));

        ActivityUpdateDes des = Robolectric.buildActivity(ActivityUpdateDes.class).setup().get();
        ((EditText) des.findViewById(R.id.et_content)).setText("  ");
        save(des);
        toast(R.string.reg_bio_empty_tip);
        pump(300);
        assertFalse(des.isFinishing());
        ((EditText) des.findViewById(R.id.et_content)).setText("New bio");
        save(des);
        waitFor(finished(des));
        assertEquals("New bio", fetch(me).plus.bio);
        waitFor(() -> "New bio".equals(text(tab, R.id.tv_about_me)));

        ActivityUpdateDateIdea idea = Robolectric.buildActivity(ActivityUpdateDateIdea.class).setup().get();
        ((EditText) idea.findViewById(R.id.et_content)).setText("Coffee by the sea");
        save(idea);
        waitFor(finished(idea));
        assertEquals("Coffee by the sea", fetch(me).plus.date_idea);
        waitFor(() -> "Coffee by the sea".equals(text(tab, R.id.tv_date_idea)));

        ActivityUpdateLookingfor look = Robolectric.buildActivity(ActivityUpdateLookingfor.class).setup().get();
        look.findViewById(R.id.layout_interested_in).performClick();
        // The interest choice is saved as gender 5 on the server, as asserted below.
        popup().getContentView().findViewById(R.id.tv_lookfor_3).performClick();
        popup().getContentView().findViewById(R.id.tv_save).performClick();
        look.findViewById(R.id.layout_purpose).performClick();
        ViewGroup types = (ViewGroup) popup().getContentView().findViewById(R.id.layout_lookfor);
        // Children 0 and 2 are tapped, and the server then stores "0110" and the tab shows
        // "Dating, Relationship".
        types.getChildAt(0).performClick();
        types.getChildAt(2).performClick();
        popup().getContentView().findViewById(R.id.tv_save).performClick();
        look.findViewById(R.id.layout_age_range).performClick();
        ((NumberPicker) popup().getContentView().findViewById(R.id.np_min_age)).setValue(25);
        ((NumberPicker) popup().getContentView().findViewById(R.id.np_max_age)).setValue(40);
        popup().getContentView().findViewById(R.id.tv_save).performClick();
        pump(100);
        save(look);
        waitFor(finished(look));
        u = fetch(me);
        // The age pickers' 25 and 40 come back as min_age and max_age.
        assertEquals(5, u.lookfor.gender);
        assertEquals("0110", u.lookfor.dating_type);
        assertEquals(25, u.lookfor.min_age);
        assertEquals(40, u.lookfor.max_age);
        waitFor(() -> "Dating, Relationship\n25 - 40".equals(text(tab, R.id.tv_look_for)));
    }

    /**
     * Photo editing: pick several images, open a slot again with fewer images, rotate, choose the
     * head photo, delete, then save; deleting every photo is refused until one is added back.
     */
    @Test
    public void updatePhotoAddsRotatesChoosesHeadAndDeletes() throws Exception {
        final UserInfo me = createUser(nick("Ph"), 1, 2, "1990-01-01", "bio");
        // A 40x20 photo whose id must be gone after the edit.
        ok(api().updateUserPhoto(me.access.token, "", 1, b64(png(40, 20)), null, null, null, null, null, 0));
        final int oldId = fetch(me).photos.get(0).id;
        storeSession(me);
        // Granted ahead of time so a tap on a slot goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final ActivityUpdatePhoto a = Robolectric.buildActivity(ActivityUpdatePhoto.class).setup().get();
        final GridView grid = (GridView) a.findViewById(R.id.gridview_picture);
        pump(100);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        // The picker is started with a limit of 5.
        assertEquals(5, pick.getIntExtra("maxCount", 0));
        ArrayList<String> files = new ArrayList<String>();
        files.add(png(40, 20).getAbsolutePath());
        files.add(png(40, 20).getAbsolutePath());
        files.add(png(40, 20).getAbsolutePath());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", files));
        pump(200);
        // A second picker result is fed with one image fewer than the first.
        grid.performItemClick(grid.getChildAt(3), 3, 3);   // head photo, then picked again with fewer pictures
        grid.performItemClick(grid.getChildAt(4), 4, 4);
        files.remove(2);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", files));
        pump(200);
        // Rotating the 40x20 image turns it to 20x40, which is how the first saved photo is told
        // apart below.
        grid.getChildAt(1).findViewById(R.id.img_rotate_right).performClick();
        pump(200);
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        pump(200);
        grid.getChildAt(0).findViewById(R.id.item_image_del).performClick();
        pump(200);
        a.findViewById(R.id.tv_done).performClick();
        waitFor(finished(a));
        UserInfo u = fetch(me);
        assertEquals(2, u.photos.size());
        // Only the new photos remain; the original is deleted on save.
        assertTrue(u.photos.get(0).id != oldId && u.photos.get(1).id != oldId);
        assertEquals(1, u.main_photo_index);
        assertEquals("20x40", size(u.photos.get(0).url)[0] + "x" + size(u.photos.get(0).url)[1]);
        assertEquals("40x20", size(u.photos.get(1).url)[0] + "x" + size(u.photos.get(1).url)[1]);
        // The stored session's photo list is rewritten with the server's URLs.
        assertEquals(u.photos.get(1).url, MarketUtils.GetPhotoListByJson(prefs().getString("photos", "")).get(1).url);

        // Every photo deleted: Done asks for one and stays usable, and the deletions go with the next save.
        final ActivityUpdatePhoto b = Robolectric.buildActivity(ActivityUpdatePhoto.class).setup().get();
        final GridView grid2 = (GridView) b.findViewById(R.id.gridview_picture);
        pump(100);
        grid2.getChildAt(1).findViewById(R.id.item_image_del).performClick();
        pump(200);
        grid2.getChildAt(0).findViewById(R.id.item_image_del).performClick();
        pump(200);
        b.findViewById(R.id.tv_done).performClick();
        // Done with no photos is refused with a toast, and the button still works after that.
        toast(R.string.reg_picture_empty_tip);
        assertTrue(b.findViewById(R.id.tv_done).isClickable());
        grid2.performItemClick(grid2.getChildAt(0), 0, 0);
        files.remove(1);
        shadowOf(b).receiveResult(shadowOf(b).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", files));
        pump(200);
        // The earlier deletions are sent together with this save, leaving exactly one photo.
        b.findViewById(R.id.tv_done).performClick();
        waitFor(finished(b));
        assertEquals(1, fetch(me).photos.size());
    }

    /**
     * Codes stored on the server become the home page's texts; a user with no data shows hidden
     * rows or "-", and a 200-character comment is accepted once trimmed.
     */
    @Test
    public void homePageTextsFollowTheStoredCodes() throws Exception {
        UserInfo full = createUser(nick("Rf"), 2, 1, "1995-03-04", "bio");
        UserInfo bare = createUser(nick("Rb"), 1, 2, "1990-01-01", null);
        UserInfo me = createUser(nick("Rv"), 1, 2, "1990-01-01", "bio");
        ok(api().updateUserBasicInfo(full.access.token, 6, full.nickname, "234", "1", "2", "1995-03-04", 10, 6, 4, 3, 7));
        ok(api().updateUserLookfor(full.access.token, 1, "1001", 20, 30));
        storeSession(me);
        final ActivityUserHomePage a = open(ActivityUserHomePage.class, full.user_id);
        waitFor(() -> text(a.getWindow().getDecorView(), R.id.tv_name).length() > 0);
        View v = a.getWindow().getDecorView();
        // The age is worked out from the fixed birth date against today's date, so the expected
        // text stays right whatever the day the test runs.
        int age = Period.between(LocalDate.of(1995, 3, 4), LocalDate.now()).getYears();
        String[] heights = a.getResources().getStringArray(R.array.height_content);
        String[] relations = a.getResources().getStringArray(R.array.relationship_content);
        assertEquals(age + ", San Francisco, California", text(v, R.id.tv_info));
        assertEquals("Open-minded", text(v, R.id.tv_xingquxiang));
        // Indexing the resource arrays makes the check follow the resource text rather than a copy
        // of it.
        assertEquals(heights[9], text(v, R.id.tv_shengao));
        assertEquals("Muscular", text(v, R.id.tv_body_type));
        assertEquals("Trying to quit", text(v, R.id.tv_smoking));
        assertEquals("Regularly", text(v, R.id.tv_drinking));
        assertEquals(relations[6], text(v, R.id.tv_danshen));
        assertEquals("Friendship, Casual fun\n20 - 30", text(v, R.id.tv_look_for));

        final ActivityUserHomePage b = open(ActivityUserHomePage.class, bare.user_id);
        waitFor(() -> text(b.getWindow().getDecorView(), R.id.tv_name).length() > 0);
        v = b.getWindow().getDecorView();
        assertEquals(View.GONE, v.findViewById(R.id.tv_shengao).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tv_danshen).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.tv_look_for).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.layout_date_idea).getVisibility());
        assertEquals("-", text(v, R.id.tv_body_type));
        assertEquals("-", text(v, R.id.tv_smoking));
        assertEquals("-", text(v, R.id.tv_drinking));
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_comment_tip).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tv_mybuzz_tip).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.layout_picture_noinfo).getVisibility());

        // 200 characters with spaces on both sides: the trim brings it back to exactly 200, which
        // passes, and the server stores it without the spaces.
        String max = new String(new char[200]).replace('\0', 'y');
        EditText et = (EditText) v.findViewById(R.id.et_post);
        et.setText("  " + max + "  ");
        v.findViewById(R.id.tv_post).performClick();
        final ViewGroup comments = (ViewGroup) v.findViewById(R.id.layout_comments_info);
        waitFor(() -> comments.getChildCount() == 1);
        assertEquals(max, ok(api().queryCommentList(me.access.token, 1, 10, 0, bare.user_id)).comments.get(0).comment);
        // A successful post empties the input field.
        assertEquals("", et.getText().toString());
    }

    /**
     * Each character of dating_type is one flag, taken in the order of the popup's children, as
     * the asserted labels show: "1001" reads as children 0 and 3, "Friendship, Casual fun".
     */
    @Test
    public void datingTypeFlagsRoundTripThroughLookingForScreen() throws Exception {
        UserInfo me = createUser(nick("Df"), 1, 2, "1990-01-01", "bio");
        ok(api().updateUserLookfor(me.access.token, 2, "1001", 18, 99));
        storeSession(me);
        ActivityUpdateLookingfor look = Robolectric.buildActivity(ActivityUpdateLookingfor.class).setup().get();
        assertEquals("Friendship, Casual fun", text(look.getWindow().getDecorView(), R.id.tv_purpose));
        assertEquals("Women", text(look.getWindow().getDecorView(), R.id.tv_interested_in));
        look.findViewById(R.id.layout_purpose).performClick();
        PopupWindow pop = popup();
        ViewGroup types = (ViewGroup) pop.getContentView().findViewById(R.id.layout_lookfor);
        // Tapping the two types shown as selected leaves a choice that Save refuses: the popup
        // stays open and the label does not change.
        types.getChildAt(0).performClick();
        types.getChildAt(3).performClick();
        pop.getContentView().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertTrue(pop.isShowing());
        assertEquals("Friendship, Casual fun", text(look.getWindow().getDecorView(), R.id.tv_purpose));
        // With only child 1 selected, Save closes the popup and the label reads "Dating".
        types.getChildAt(1).performClick();
        pop.getContentView().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertFalse(pop.isShowing());
        assertEquals("Dating", text(look.getWindow().getDecorView(), R.id.tv_purpose));
        save(look);
        waitFor(finished(look));
        // The single flag is saved as "0100" both on the server and in the stored session.
        assertEquals("0100", fetch(me).lookfor.dating_type);
        assertEquals("0100", prefs().getString("lookfor_dating_type", ""));
    }
}
