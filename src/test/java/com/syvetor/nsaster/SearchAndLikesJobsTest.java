/*
 * Robolectric tests that drive the app's search, newest, search-filter and likes screens against a
 * server reached through the app's own ApiService. Static helpers build test data on that server:
 * uniquely named users, photos, places, birth dates at a chosen age, and VIP status bought with a
 * signed purchase. View helpers read names, icons, dialogs, popups and started intents. Each test
 * opens ActivityMain through openMain, which keeps its controller in mainController, and the
 * @After method tears that controller down. The static counter and the generated key are shared by
 * every test in the run.
 */
package com.syvetor.nsaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivitySearchFilter;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.common.Dialog_Like_Alert;
import com.syvetor.nsaster.dbutils.DbSearchFilter;
import com.syvetor.nsaster.model.OrderInfo;
import com.syvetor.nsaster.model.SearchFilterInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.ApiService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.time.LocalDate;
import java.time.ZoneOffset;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 search and newest, J11 search filter, J12 likes tab. */
public class SearchAndLikesJobsTest extends JobTestSupport {

    /**
     * Counter appended to each nickname prefix so every created user gets a new name, for example
     * nick("Sm") first returns "Sm1". It is static and never reset, so names stay distinct across
     * all tests in the run.
     */
    private static int seq;
    /**
     * RSA key pair made on the first makeVip call; its public half is given to the server, so
     * later purchases signed with the private half verify without creating a new key.
     */
    private static KeyPair playKey;

    private static String nick(String prefix) {
        return prefix + (++seq);
    }

    private static ApiService api() {
        return ApiClient.getApiService();
    }

    /** A verified Play purchase through the app's API client makes the user VIP on the server. */
    private static void makeVip(UserInfo u) throws Exception {
        // The key is created and registered only once, and every later call signs with the same
        // private key the server already holds.
        if (playKey == null) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            playKey = g.generateKeyPair();
            server.setPlayPublicKey(playKey.getPublic());
        }
        // Opens an order for the product; its trx_id appears both inside the signed data and as a
        // separate argument to the verify call.
        OrderInfo order = api().requestPay(u.access.token, "vip_1_month").execute().body().data;
        // The exact string that is signed is also the one sent, so the server checks the signature
        // over these same bytes.
        String data = "{\"orderId\":\"" + order.trx_id + "\",\"productId\":\"vip_1_month\"}";
        // Signs the UTF-8 bytes of the data with the private half of playKey; the server checks
        // the result against the public half registered above.
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(playKey.getPrivate());
        s.update(data.getBytes("UTF-8"));
        String sig = Base64.getEncoder().encodeToString(s.sign());
        // A status of 200 from the verify call is the only check that the user became VIP.
        assertEquals(200, api().VerifyGooglePay(u.access.token, data, sig, order.trx_id).execute().body().status);
    }

    /** A birth date giving the age now (ages are counted when the server answers). */
    private static String born(int age) {
        // Goes back the given number of years and then 100 more days, so the last birthday is
        // already well past. For example, born(61) gives a date 61 years and 100 days ago, which
        // still counts as age 61 when the server computes it slightly later. The date is taken in
        // UTC.
        return LocalDate.now(ZoneOffset.UTC).minusYears(age).minusDays(100).toString();
    }

    /**
     * Resends the user's own nickname and birth date so that only the country, state and city
     * change. The other numeric arguments are passed as fixed values.
     */
    private static void place(UserInfo u, String country, String state, String city) throws Exception {
        assertEquals(200, api().updateUserBasicInfo(u.access.token, 1, u.nickname, country, state, city, u.birth,
                0, 0, 0, 0, 0).execute().body().status);
    }

    /** Gives the user one photo (a small PNG) through the app's API client. */
    private static void photo(UserInfo u) throws Exception {
        // Uploads an 8 by 8 PNG encoded as Base64, with the remaining arguments passed as empty
        // strings or zero.
        assertEquals(200, api().updateUserPhoto(u.access.token, "", 1, b64(png(8, 8)), "", "", "", "", "", 0).execute().body().status);
    }

    /**
     * Set by openMain and cleared by closeMain; main() reads it, so main() only works after
     * openMain.
     */
    private ActivityController<ActivityMain> mainController;

    /** Closes the main screen (and with it the app's websocket) as leaving the app does. */
    @After
    public void closeMain() {
        // The guard lets closeMain run safely when no screen was opened, or run a second time
        // after a test already called it in the middle.
        if (mainController != null) {
            // Runs the lifecycle in order from pause to destroy, so the screen leaves the resumed
            // state before it is destroyed.
            mainController.pause().stop().destroy();
            mainController = null;
        }
    }

    private ActivityMain main() {
        return mainController.get();
    }

    /**
     * Stores the session before the activity is built, so ActivityMain starts already signed in as
     * this user. setup() takes the activity through create, start and resume. The tab index
     * selects the bottom item: 1 is used for Search and 2 for Likes. Any index above 2 throws.
     */
    private ActivityMain openMain(UserInfo me, int tab) throws Exception {
        storeSession(me);
        mainController = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain main = mainController.get();
        int[] tabs = {R.id.layout_bottom_item1, R.id.layout_bottom_item2, R.id.layout_bottom_item3};
        // Clicking the bottom item selects the tab, and pump(300) gives its first load time to
        // start before the method returns.
        main.findViewById(tabs[tab]).performClick();
        pump(300);
        return main;
    }

    private static Dialog dialog() {
        // Always the most recently shown dialog, so a test must read a dialog before it opens
        // another one.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    private static int res(View image) {
        // Returns the resource id that the ImageView's drawable was created from. Tests compare it
        // with R.mipmap ids to tell which icon a view shows.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches from the decor view, so any view in the activity's window can be found.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String zhifu() {
        // The text of the zhifu_tip string resource; tests compare dialog messages with it to
        // detect the VIP notice.
        return RuntimeEnvironment.getApplication().getString(R.string.zhifu_tip);
    }

    /** Names shown on the laid-out rows of a list, for the given name views (a tile counts when visible). */
    private static List<String> shown(RecyclerView list, int... nameIds) {
        // Only rows currently laid out as children are read, not every adapter item. Names are
        // collected row by row, in the order the ids are passed.
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : nameIds) {
                TextView tv = (TextView) list.getChildAt(i).findViewById(id);
                // The name view's grandparent is treated as the tile, so a hidden tile is skipped.
                // For example, rows [A, B] and [C, hidden] give [A, C, B]? No: they give [A, B,
                // C], because each row is read left then right.
                if (tv != null && ((View) tv.getParent().getParent()).getVisibility() == View.VISIBLE
                        && tv.getText().length() > 0) {
                    l.add(tv.getText().toString());
                }
            }
        }
        return l;
    }

    /** Laid-out tiles of users without a photo show the placeholder, not what their recycled row showed before. */
    private static void placeholdersWithoutPhoto(RecyclerView list, Set<String> withPhoto) throws Exception {
        // Pumps first so image binds and recycled rows settle before icons are read.
        pump(500);
        // Each pair holds a tile's name view id and head image id, one pair for the left tile and
        // one for the right.
        int[][] tiles = {{R.id.tv_name_left, R.id.img_head_left}, {R.id.tv_name_right, R.id.img_head_right}};
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int[] t : tiles) {
                View tile = list.getChildAt(i);
                TextView tv = (TextView) tile.findViewById(t[0]);
                // Only visible tiles whose user has no photo are checked; tiles of users with a
                // photo are not checked at all.
                if (tv != null && ((View) tv.getParent().getParent()).getVisibility() == View.VISIBLE
                        && !withPhoto.contains(tv.getText().toString())) {
                    // The user's name is the assertion message, so a mismatch shows which tile
                    // kept the wrong image.
                    assertEquals(tv.getText().toString(), R.mipmap.pic_default, res(tile.findViewById(t[1])));
                }
            }
        }
    }

    /**
     * Returns the first laid-out row whose name view matches; contentEquals compares the
     * CharSequence directly. If no row matches, the error lists the names that are shown.
     */
    private static View row(RecyclerView list, int nameId, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tv = (TextView) list.getChildAt(i).findViewById(nameId);
            if (tv != null && name.contentEquals(tv.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown in " + shown(list, nameId));
    }

    private static RecyclerView waitList(final ActivityMain main, final int id) throws Exception {
        // Polls until the list has an adapter and at least one laid-out child, then looks the view
        // up again to return it.
        waitFor(() -> {
            RecyclerView l = (RecyclerView) main.findViewById(id);
            return l.getAdapter() != null && l.getChildCount() > 0;
        });
        return (RecyclerView) main.findViewById(id);
    }

    private static Intent started(Class<?> type) {
        // Takes the next started intent off the queue, so successive calls return intents in the
        // order activities were started. Each call also checks that the intent targets the
        // expected class.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static View popup() {
        // Content of the most recent popup window. Callers fetch it again after each step because
        // a later popup replaces it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps the row of the popup's list whose name is given (rows get their listeners in getView). */
    private static void tapArea(String name) {
        // For each index the adapter builds a fresh row view with no convertView. The click lands
        // on that new view, not on a child already in the ListView. The first matching name is
        // tapped, and the method throws if there is none.
        ListView lv = (ListView) popup().findViewById(R.id.listview_data);
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, lv);
            if (name.contentEquals(((TextView) v.findViewById(R.id.tv_name)).getText())) {
                v.findViewById(R.id.layout_item).performClick();
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    // ------------------------------------------------------------------ J10

    @Test
    public void searchShowsUsersTwoPerRowPagesAndActsFromATile() throws Exception {
        // This user searches; 21 other users share one set of createUser codes, and only the first
        // 10 of them get a photo.
        final UserInfo me = createUser(nick("Sm"), 1, 2, "1990-05-05", "Me");
        List<String> women = new ArrayList<String>();
        Set<String> withPhoto = new HashSet<String>();
        for (int i = 0; i < 21; i++) {
            UserInfo w = createUser(nick("Sw"), 2, 1, "1996-03-03", null);
            women.add(w.nickname);
            if (i < 10) {
                photo(w);
                withPhoto.add(w.nickname);
            }
        }
        // A user with different createUser codes who must never appear among the results.
        String man = createUser(nick("Sx"), 1, 2, "1996-03-03", null).nickname;
        // Page 1 with size 20 through the API gives the server's total for the same kind of
        // search. It is asserted to be at least 21 because it counts the 21 users made here.
        final int total = api().searchUserMain(me.access.token, 2, 1, "234", "", "", 18, 99, 0, 1, 20)
                .execute().body().data.total;
        assertTrue(total >= 21);

        final ActivityMain main = openMain(me, 1);
        final RecyclerView list = waitList(main, R.id.listview_search);
        // 11 is a page of 20 users shown two per row, which is 10 rows, plus one footer row.
        assertEquals(11, list.getAdapter().getItemCount());
        List<String> first = shown(list, R.id.tv_name_left, R.id.tv_name_right);
        assertTrue(first.size() >= 2 && women.containsAll(first));

        // Scrolling onto the footer loads page 2 and pairs the rest two per row.
        waitFor(() -> {
            list.scrollBy(0, 5000);
            // Rows are total/2 rounded up, plus the footer; for 21 users that is (21+1)/2 + 1 =
            // 12. The scroll repeats because a single scroll may arrive before the second page
            // does.
            return list.getAdapter().getItemCount() == (total + 1) / 2 + 1;
        });
        // Back to the top so the first rows are laid out for the placeholder check and for the
        // like below.
        list.scrollToPosition(0);
        placeholdersWithoutPhoto(list, withPhoto);

        // Like from the left tile of the first row: confirm, then the heart turns on and the server has it.
        View r = list.getChildAt(0);
        final String liked = text(r, R.id.tv_name_left);
        r.findViewById(R.id.img_like_left).performClick();
        // The like only goes through after the confirmation dialog, whose title must be the
        // like_tip text.
        assertEquals(main.getString(R.string.like_tip), dialogText(R.id.tv_model_title));
        dialog().findViewById(R.id.tv_model_positive).performClick();
        // Polls the first 20 entries of the server's you-like list until the liked user appears.
        waitFor(() -> {
            for (UserInfo u : api().queryYouLikeUsers(me.access.token, 1, 20).execute().body().data.users) {
                if (u.nickname.equals(liked)) return true;
            }
            return false;
        });
        pump(200);
        // Looks the row up again by name, because rebinding may have moved or recycled the view
        // held before.
        r = row(list, R.id.tv_name_left, liked);
        assertEquals(R.mipmap.like_on, res(r.findViewById(R.id.img_like_left)));

        // Two clicks start two activities; each started() call takes the next intent in click
        // order.
        r.findViewById(R.id.img_message_left).performClick();
        Intent chat = started(ActivityMessage.class);
        r.findViewById(R.id.layout_item_left).performClick();
        Intent home = started(ActivityUserHomePage.class);
        assertEquals(liked, chat.getStringExtra("nickname"));
        // The defaults 0 and -1 differ, so a missing user_id extra in either intent cannot pass
        // this check.
        assertEquals(chat.getIntExtra("user_id", 0), home.getIntExtra("user_id", -1));
        assertFalse(women.contains(man) || shown(list, R.id.tv_name_left, R.id.tv_name_right).contains(man));

        // Newest is VIP only: a non-VIP gets the notice (no Play store here) and stays on Search.
        main.findViewById(R.id.layout_newest).performClick();
        // A non-VIP user gets the VIP notice instead of the Newest list, and the pager stays on
        // page 0.
        assertEquals(zhifu(), dialogText(R.id.tv_model_message));
        assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }

    // ------------------------------------------------------------------ J11

    @Test
    public void filterIsSavedAndSearchFollowsIt() throws Exception {
        UserInfo me = createUser(nick("Fm"), 1, 2, "1990-05-05", "Me");
        // All born at 61 except Fo, who at 76 falls outside the 60 to 62 range set below. Fx and
        // Fl differ from Fw in one createUser code, and gb is placed elsewhere, so only Fw and Fc
        // should match the saved filter.
        UserInfo sfWoman = createUser(nick("Fw"), 2, 1, born(61), null);
        place(sfWoman, "234", "1", "2");
        UserInfo couple = createUser(nick("Fc"), 3, 7, born(61), null);
        createUser(nick("Fx"), 1, 1, born(61), null);
        UserInfo gb = createUser(nick("Fg"), 2, 1, born(61), null);
        place(gb, "233", "", "");
        createUser(nick("Fo"), 2, 1, born(76), null);
        createUser(nick("Fl"), 2, 2, born(61), null);

        final ActivityMain main = openMain(me, 1);
        waitList(main, R.id.listview_search);
        main.findViewById(R.id.img_top_right).performClick();
        ActivitySearchFilter f = next(ActivitySearchFilter.class);
        // The values the filter screen shows before any change.
        assertEquals("Women", text(f, R.id.tv_show_me));
        assertEquals("United States", text(f, R.id.tv_location));

        f.findViewById(R.id.layout_show_me).performClick();
        // Toggles the third option, Couples, on top of the current Women.
        popup().findViewById(R.id.tv_lookfor_3).performClick();
        popup().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertEquals("Women,Couples", text(f, R.id.tv_show_me));

        f.findViewById(R.id.layout_looking_for).performClick();
        ((ViewGroup) dialog().findViewById(R.id.layout_xuanxiang)).getChildAt(0).performClick();
        assertEquals("Men", text(f, R.id.tv_looking_for));

        f.findViewById(R.id.layout_location).performClick();
        popup().findViewById(R.id.layout_country).performClick();
        // After a country is tapped, the popup loads its states; the wait for 5 rows avoids
        // tapping a state before the list has arrived.
        tapArea("United States");
        waitFor(() -> ((ListView) popup().findViewById(R.id.listview_data)).getAdapter().getCount() == 5);
        tapArea("California");
        pump(500);
        popup().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertEquals("California, United States", text(f, R.id.tv_location));

        f.findViewById(R.id.layout_age_range).performClick();
        ((NumberPicker) popup().findViewById(R.id.np_min_age)).setValue(60);
        ((NumberPicker) popup().findViewById(R.id.np_max_age)).setValue(62);
        popup().findViewById(R.id.tv_save).performClick();
        pump(100);
        assertEquals("60 - 62", text(f, R.id.tv_age_range));

        // The top-right button saves the filter and finishes the screen.
        f.findViewById(R.id.base_layout_top_right).performClick();
        assertTrue(f.isFinishing());
        SearchFilterInfo saved = new DbSearchFilter(f).selectInfoByUserId(me.user_id);
        // Show-me 5 stands for Women plus Couples, matching the fifth set in the show-me test
        // below. The city is empty because only a state was picked.
        assertEquals(Arrays.asList(5, 1, "234", "1", "", 60, 62, 0), Arrays.<Object>asList(saved.filter_showme,
                saved.filter_lookfor, saved.country_id, saved.state_id, saved.city_id, saved.filter_min_age,
                saved.filter_max_age, saved.filter_activity));

        // The search broadcast reloads the list with the saved filter.
        final HashSet<String> expected = new HashSet<String>(Arrays.asList(sfWoman.nickname, couple.nickname));
        // Compares names as sets, so order does not matter, but any extra or missing user keeps
        // the wait going.
        waitFor(() -> {
            RecyclerView l = (RecyclerView) main.findViewById(R.id.listview_search);
            return expected.equals(new HashSet<String>(shown(l, R.id.tv_name_left, R.id.tv_name_right)));
        });
    }

    // ------------------------------------------------------------------ J12

    @Test
    public void likesTabListsActAndStayCurrent() throws Exception {
        final UserInfo me = createUser(nick("Lm"), 2, 1, "1992-02-02", "Me");
        // VIP status is needed here because only a VIP sees who likes them.
        makeVip(me);
        UserInfo a = createUser(nick("La"), 1, 2, "1990-01-01", null);
        UserInfo b = createUser(nick("Lb"), 1, 2, "1991-01-01", null);
        UserInfo c = createUser(nick("Lc"), 1, 2, "1988-01-01", null);
        UserInfo e = createUser(nick("Le"), 1, 2, "1987-01-01", null);
        final UserInfo g = createUser(nick("Lg"), 1, 2, "1986-01-01", null);
        // The user likes a and then b, c likes the user, and the user bookmarks e.
        api().likeUser(me.access.token, a.user_id).execute();
        api().likeUser(me.access.token, b.user_id).execute();
        api().likeUser(c.access.token, me.user_id).execute();
        api().bookmarkUser(me.access.token, e.user_id).execute();

        final ActivityMain main = openMain(me, 2);
        final RecyclerView youLike = waitList(main, R.id.listview_youlike);
        // b comes before a, so the later like is listed first.
        assertEquals(Arrays.asList(b.nickname, a.nickname), shown(youLike, R.id.tv_name));

        // Hide with confirmation.
        row(youLike, R.id.tv_name, b.nickname).findViewById(R.id.layout_item).performLongClick();
        assertEquals(main.getString(R.string.message_delete_tip), dialogText(R.id.tv_model_title));
        dialog().findViewById(R.id.tv_model_positive).performClick();
        // Looks the list up by id on each poll instead of reusing the earlier reference.
        waitFor(() -> shown((RecyclerView) main.findViewById(R.id.listview_youlike), R.id.tv_name).size() == 1);
        View r = row((RecyclerView) main.findViewById(R.id.listview_youlike), R.id.tv_name, a.nickname);
        r.findViewById(R.id.img_head).performClick();
        assertEquals(a.user_id, started(ActivityUserHomePage.class).getIntExtra("user_id", 0));
        // Block from the chat opened here: the list hands the new state to the next chat.
        r.findViewById(R.id.img_message).performClick();
        Intent chat = started(ActivityMessage.class);
        // Before blocking, the chat intent carries is_blocked 0; the default of -1 makes a missing
        // extra fail.
        assertEquals(Arrays.asList(a.user_id, 0), Arrays.asList(chat.getIntExtra("user_id", 0), chat.getIntExtra("is_blocked", -1)));
        ActivityMessage m = Robolectric.buildActivity(ActivityMessage.class, chat).setup().get();
        // The block is reached through the top-right popup and then confirmed in a dialog; the
        // short pump lets that dialog appear.
        m.findViewById(R.id.base_layout_top_right).performClick();
        popup().findViewById(R.id.tv_block).performClick();
        pump(50);
        dialog().findViewById(R.id.tv_model_positive).performClick();
        waitFor(() -> !api().queryBlockUserList(me.access.token, 1, 20).execute().body().data.users.isEmpty());
        // Clicks again on each poll until the next chat intent carries is_blocked 1. Each round
        // consumes its own intent through started().
        waitFor(() -> {
            r.findViewById(R.id.img_message).performClick();
            return started(ActivityMessage.class).getIntExtra("is_blocked", 0) == 1;
        });

        // People who like me; a new like arrives over the websocket and the list follows.
        main.findViewById(R.id.layout_likeyou).performClick();
        RecyclerView likeYou = waitList(main, R.id.listview_likeyou);
        // Only c likes the user at this point, so c is the only name listed.
        assertEquals(Arrays.asList(c.nickname), shown(likeYou, R.id.tv_name));
        api().likeUser(g.access.token, me.user_id).execute();
        waitFor(() -> shown((RecyclerView) main.findViewById(R.id.listview_likeyou), R.id.tv_name).contains(g.nickname));
        pump(500);
        // Like back: the heart turns on and the person joins the you-like list.
        likeYou = (RecyclerView) main.findViewById(R.id.listview_likeyou);
        // In this list the img_bookmark view acts as the like-back heart, which is why the test
        // waits for like_on on it.
        row(likeYou, R.id.tv_name, c.nickname).findViewById(R.id.img_bookmark).performClick();
        final String cName = c.nickname;
        waitFor(() -> {
            View heart = row((RecyclerView) main.findViewById(R.id.listview_likeyou), R.id.tv_name, cName)
                    .findViewById(R.id.img_bookmark);
            return res(heart) == R.mipmap.like_on;
        });
        main.findViewById(R.id.layout_youlike).performClick();
        waitFor(() -> shown((RecyclerView) main.findViewById(R.id.listview_youlike), R.id.tv_name).contains(cName));

        // Bookmarks: the toggle turns the mark off, on the screen and on the server.
        main.findViewById(R.id.layout_bookmarks).performClick();
        final RecyclerView marks = waitList(main, R.id.listview_bookmark);
        // The bookmarked user starts with bookmark_on, and one click must switch it to
        // bookmark_off.
        final View mark = row(marks, R.id.tv_name, e.nickname).findViewById(R.id.img_bookmark);
        assertEquals(R.mipmap.bookmark_on, res(mark));
        mark.performClick();
        final String eName = e.nickname;
        waitFor(() -> res(row(marks, R.id.tv_name, eName).findViewById(R.id.img_bookmark)) == R.mipmap.bookmark_off);
        // The server's bookmark list must be empty after the toggle, and not only the icon
        // changed.
        assertTrue(api().queryBookMarkList(me.access.token, 1, 20).execute().body().data.users.isEmpty());
    }

    /** A non-VIP user isn't shown who likes them, so a new like stays unseen and the like-you badge keeps its count. */
    @Test
    public void likeYouBadgeKeepsItsCountForNonVip() throws Exception {
        UserInfo me = createUser(nick("Ln"), 2, 1, "1992-02-02", "Me");
        UserInfo fan = createUser(nick("Lf"), 1, 2, "1990-01-01", null);
        ActivityMain main = openMain(me, 2);
        // The badge is the tv_unread_cnt sibling found through the parent of the like-you label.
        final TextView badge = ((View) main.findViewById(R.id.tv_likeyou).getParent()).findViewById(R.id.tv_unread_cnt);
        api().likeUser(fan.access.token, me.user_id).execute();
        waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        // After a further second of pumping, the badge must still be visible and still read 1.
        pump(1000);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    // ------------------------------------------------------------------ rules

    /** Show-me codes 1..7: the popup starts from the stored code, toggles and saves the code of the chosen set. */
    @Test
    public void showMeCodesOneToSevenRoundTrip() throws Exception {
        UserInfo me = createUser(nick("Cm"), 1, 2, "1990-05-05", "Me");
        openMain(me, 1);
        main().findViewById(R.id.img_top_right).performClick();
        ActivitySearchFilter f = next(ActivitySearchFilter.class);
        String[] names = {"Men", "Women", "Couples"};
        // sets[code - 1] gives the Men, Women and Couples flags for each code: 1 is Men, 2 Women,
        // 3 Couples, 4 Men and Women, 5 Women and Couples, 6 Men and Couples, and 7 all three.
        int[][] sets = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}, {1, 1, 0}, {0, 1, 1}, {1, 0, 1}, {1, 1, 1}};
        int[] ids = {R.id.tv_lookfor_1, R.id.tv_lookfor_2, R.id.tv_lookfor_3};
        // Starting from the default Women (code 2), this order reaches every code from 1 to 7 and
        // ends back on 7.
        int[] order = {7, 1, 5, 3, 6, 2, 4, 7};
        int[] cur = sets[1];
        for (int code : order) {
            f.findViewById(R.id.layout_show_me).performClick();
            for (int k = 0; k < 3; k++) {
                // Clicks only the options whose flag differs; for example, going from {0,1,0} to
                // code 7 clicks Men and Couples.
                if (cur[k] != sets[code - 1][k]) popup().findViewById(ids[k]).performClick();
            }
            popup().findViewById(R.id.tv_save).performClick();
            pump(50);
            cur = sets[code - 1];
            List<String> want = new ArrayList<String>();
            for (int k = 0; k < 3; k++) if (cur[k] == 1) want.add(names[k]);
            assertEquals(String.join(",", want), text(f, R.id.tv_show_me));
            // At code 4 the filter is saved, checked in the database, and reopened in a new screen
            // that must show Men,Women. The loop then goes on with that new screen while cur stays
            // at code 4.
            if (code == 4) {
                f.findViewById(R.id.base_layout_top_right).performClick();
                assertEquals(4, new DbSearchFilter(f).selectInfoByUserId(me.user_id).filter_showme);
                f = Robolectric.buildActivity(ActivitySearchFilter.class).setup().get();
                assertEquals("Men,Women", text(f, R.id.tv_show_me));
            }
        }
    }

    /**
     * The stored filter is made on first use (own country only for the US, else Anywhere), replaced in place later,
     * and a non-VIP loses city and activity; the screens refuse both to a non-VIP.
     */
    @Test
    public void storedFilterDefaultsReplaceAndNonVipRules() throws Exception {
        UserInfo gb = createUser(nick("Dg"), 2, 3, "1990-05-05", "Me");
        place(gb, "233", "", "");
        openMain(gb, 1);
        SearchFilterInfo made = new DbSearchFilter(main()).selectInfoByUserId(gb.user_id);
        // For this user, the stored filter created on first use has show-me 3, looking-for 2,
        // country "0" named Anywhere, ages 18 to 99, and activity 0.
        assertEquals(Arrays.asList(3, 2, "0", "Anywhere", 18, 99, 0), Arrays.<Object>asList(made.filter_showme,
                made.filter_lookfor, made.country_id, made.country_name, made.filter_min_age, made.filter_max_age,
                made.filter_activity));
        // Destroys the first screen so the next openMain builds a new controller.
        closeMain();

        UserInfo me = createUser(nick("Dm"), 1, 2, "1990-05-05", "Me");
        SearchFilterInfo old = new SearchFilterInfo();
        old.user_id = me.user_id;
        old.country_id = "234"; old.country_name = "United States"; old.country_iso = "US";
        old.state_id = "1"; old.state_name = "California"; old.city_id = "2"; old.city_name = "San Francisco";
        old.filter_showme = 6; old.filter_lookfor = 1; old.filter_min_age = 30; old.filter_max_age = 40;
        old.filter_activity = 2;
        // The filter is stored before the screen opens, so opening it must rewrite this record
        // instead of creating a new one.
        new DbSearchFilter(RuntimeEnvironment.getApplication()).insertSearchFilter(old);
        openMain(me, 1);
        SearchFilterInfo now = new DbSearchFilter(main()).selectInfoByUserId(me.user_id);
        // Show-me, state and minimum age are kept, while the city is cleared and activity goes
        // back to 0.
        assertEquals(Arrays.asList(6, "1", "", "", 30, 0), Arrays.<Object>asList(now.filter_showme, now.state_id,
                now.city_id, now.city_name, now.filter_min_age, now.filter_activity));

        main().findViewById(R.id.img_top_right).performClick();
        ActivitySearchFilter f = next(ActivitySearchFilter.class);
        // With no city, the location text joins the state and country without a comma.
        assertEquals("California United States", text(f, R.id.tv_location));
        f.findViewById(R.id.layout_activity).performClick();
        assertEquals(zhifu(), dialogText(R.id.tv_model_message));
        assertEquals("Any time", text(f, R.id.tv_activity));
        f.findViewById(R.id.layout_location).performClick();
        final View area = popup();
        area.findViewById(R.id.layout_city).performClick();
        waitFor(() -> {
            ListAdapter a = ((ListView) area.findViewById(R.id.listview_data)).getAdapter();
            // Waits until the city list has its 3 rows loaded before tapping.
            return a != null && a.getCount() == 3;
        });
        tapArea("San Francisco");
        assertEquals(zhifu(), dialogText(R.id.tv_model_message));
        // Refusing the city also closes the area popup, and the location text stays unchanged.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("California United States", text(f, R.id.tv_location));
    }

    /** A VIP may pick a city and an activity, and opens Newest, which lists the newest users first. */
    @Test
    public void vipPicksCityAndActivityAndSeesNewest() throws Exception {
        UserInfo me = createUser(nick("Vm"), 2, 1, "1990-05-05", "Me");
        makeVip(me);
        Set<String> withPhoto = new HashSet<String>();
        // Twelve matching users; only the last six get a photo.
        for (int i = 0; i < 12; i++) {
            UserInfo u = createUser(nick("Vp"), 1, 2, "1966-06-01", null);
            if (i >= 6) {
                photo(u);
                withPhoto.add(u.nickname);
            }
        }
        UserInfo sf = createUser(nick("Vs"), 1, 2, "1966-06-01", null);
        place(sf, "234", "1", "2");
        // Created last, so it must head the Newest list.
        final UserInfo la = createUser(nick("Vl"), 1, 2, "1966-06-01", null);
        final ActivityMain main = openMain(me, 1);
        main.findViewById(R.id.layout_newest).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        RecyclerView newest = waitList(main, R.id.listview_newest);
        assertEquals(la.nickname, text(newest.getChildAt(0), R.id.tv_name_left));
        // Scrolls down so the placeholder check also covers rows lower in the list.
        newest.scrollBy(0, 5000);
        placeholdersWithoutPhoto(newest, withPhoto);

        main.findViewById(R.id.img_top_right).performClick();
        ActivitySearchFilter f = next(ActivitySearchFilter.class);
        f.findViewById(R.id.layout_activity).performClick();
        ((ViewGroup) dialog().findViewById(R.id.layout_xuanxiang)).getChildAt(4).performClick();
        assertEquals("Active today", text(f, R.id.tv_activity));
        f.findViewById(R.id.layout_location).performClick();
        popup().findViewById(R.id.layout_country).performClick();
        tapArea("United States");
        waitFor(() -> ((ListView) popup().findViewById(R.id.listview_data)).getAdapter().getCount() == 5);
        tapArea("California");
        waitFor(() -> ((ListView) popup().findViewById(R.id.listview_data)).getAdapter().getCount() == 3);
        tapArea("San Francisco");
        popup().findViewById(R.id.tv_save).performClick();
        pump(50);
        // With a city picked, the location text shows the city and the state.
        assertEquals("San Francisco, California", text(f, R.id.tv_location));
        f.findViewById(R.id.base_layout_top_right).performClick();
        SearchFilterInfo saved = new DbSearchFilter(f).selectInfoByUserId(me.user_id);
        assertEquals(Arrays.asList("2", 2), Arrays.<Object>asList(saved.city_id, saved.filter_activity));
        final String sfName = sf.nickname;
        // Equality with a one-name list means the saved city and activity leave sf as the only
        // user shown.
        waitFor(() -> {
            return Arrays.asList(sfName).equals(shown((RecyclerView) main.findViewById(R.id.listview_newest),
                    R.id.tv_name_left, R.id.tv_name_right));
        });
    }

    /** Likes from a tile: the server's count of likes left drives the alert at 5 and the VIP notice at 0. */
    @Test
    public void tileLikeAlertsAtFiveAndAsksForVipAtZero() throws Exception {
        final UserInfo me = createUser(nick("Qm"), 1, 2, "1990-05-05", "Me");
        // 14 likes are made before the screen opens.
        for (int i = 0; i < 14; i++) {
            api().likeUser(me.access.token, createUser(nick("Qx"), 1, 1, "1990-01-01", null).user_id).execute();
        }
        final String t1 = createUser(nick("Qa"), 2, 1, "1955-01-01", null).nickname;
        final String t2 = createUser(nick("Qb"), 2, 1, "1955-01-01", null).nickname;
        ActivityMain main = openMain(me, 1);
        RecyclerView list = waitList(main, R.id.listview_search);
        View r = list.getChildAt(0);
        final String left = text(r, R.id.tv_name_left);
        // The two new users must be the first two names shown, in either order.
        assertEquals(new HashSet<String>(Arrays.asList(t1, t2)), new HashSet<String>(shown(list, R.id.tv_name_left,
                R.id.tv_name_right).subList(0, 2)));

        // This is the 15th like, so the alert shows 5 left; after 5 more likes through the API the
        // total is 20, and the next tile like gets the VIP notice instead.
        r.findViewById(R.id.img_like_left).performClick();
        dialog().findViewById(R.id.tv_model_positive).performClick();
        waitFor(() -> dialog() instanceof Dialog_Like_Alert);
        assertEquals("5", dialogText(R.id.tv_alert_num));
        for (int i = 0; i < 5; i++) {
            api().likeUser(me.access.token, createUser(nick("Qy"), 1, 1, "1990-01-01", null).user_id).execute();
        }
        r = row(list, R.id.tv_name_left, left);
        r.findViewById(R.id.img_like_right).performClick();
        dialog().findViewById(R.id.tv_model_positive).performClick();
        waitFor(() -> dialog().findViewById(R.id.tv_model_message) != null && zhifu().equals(dialogText(R.id.tv_model_message)));
        pump(100);
        r = row(list, R.id.tv_name_left, left);
        // The refused like leaves the right heart off while the earlier left like stays on, and
        // the server still counts 20.
        assertEquals(R.mipmap.like_on, res(r.findViewById(R.id.img_like_left)));
        assertEquals(R.mipmap.like_off, res(r.findViewById(R.id.img_like_right)));
        assertEquals(20, api().queryYouLikeUsers(me.access.token, 1, 20).execute().body().data.total);
    }

    /**
     * The likes lists page on scrolling, a load-more that fails is asked again, and coming back to a paged tab neither
     * repeats nor drops a page.
     */
    @Test
    public void likesListPagesAndTabReturnKeepsIt() throws Exception {
        UserInfo me = createUser(nick("Pm"), 2, 1, "1992-02-02", "Me");
        makeVip(me);
        for (int i = 0; i < 22; i++) {
            api().likeUser(me.access.token, createUser(nick("Pl"), 1, 2, "1990-01-01", null).user_id).execute();
        }
        final ActivityMain main = openMain(me, 2);
        final RecyclerView list = waitList(main, R.id.listview_youlike);
        // This list shows one user per row: 20 rows for the first page plus the footer make 21.
        assertEquals(21, list.getAdapter().getItemCount());
        // A load-more that fails on the network gives its page back: the next load-more loads it.
        failingNetwork(() -> list.scrollBy(0, 5000));
        // The page lost on the network leaves the count at 21.
        assertEquals(21, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        waitFor(() -> {
            list.scrollBy(0, 5000);
            // 22 users plus the footer make 23, so the lost page was loaded again and no row was
            // repeated.
            return list.getAdapter().getItemCount() == 23;
        });
        main.findViewById(R.id.layout_bookmarks).performClick();
        pump(300);
        main.findViewById(R.id.layout_youlike).performClick();
        pump(1000);
        // Returning from Bookmarks keeps all 23 items, with no page repeated or dropped.
        assertEquals(23, ((RecyclerView) main.findViewById(R.id.listview_youlike)).getAdapter().getItemCount());
    }
}
