/*
 * Drives the account screens end to end under Robolectric against the test server from
 * JobTestSupport. Each test builds an activity, taps its views, follows the activity the app
 * starts with next() or started(), and then checks the stored session in prefs() and the user the
 * server returns. Tests that need a logged-in user create one with createUser and store it with
 * storeSession; the others start with no session. Robolectric queues every started activity
 * instead of running it, so a test builds the next screen itself. A start left on that queue would
 * be the one the next read takes, which is why some tests drain or clear it.
 */
package com.syvetor.nsaster;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvetor.nsaster.activity.ActivityLogOrReg;
import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivityMoreInfo;
import com.syvetor.nsaster.activity.ActivityRegister;
import com.syvetor.nsaster.activity.ActivitySetting;
import com.syvetor.nsaster.activity.ActivitySplash;
import com.syvetor.nsaster.imagepicker.MultiImageSelectorActivity;
import com.syvetor.nsaster.login.UserLoginActivity;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 to J6: start, log in, register, complete profile, session upkeep, sign out. */
public class AccountJobsTest extends JobTestSupport {

    @Test
    public void startWithoutSessionOpensLogInOrRegister() throws Exception {
        // With no stored token, the splash screen is expected to go straight to the
        // log-in-or-register screen.
        Robolectric.buildActivity(ActivitySplash.class).setup();
        next(ActivityLogOrReg.class);
    }

    @Test
    public void startWithStoredSessionRoutesByProfileAndDropsABadSession() throws Exception {
        // The first user is created without a bio and is expected on ActivityMoreInfo; the second,
        // with a bio, is expected on ActivityMain.
        storeSession(createUser("SplashNew", 1, 2, "1990-01-01", null));
        Robolectric.buildActivity(ActivitySplash.class).setup();
        // started() takes the queued intent without building it, so each check reads the start
        // caused by the splash built just before.
        assertEquals(ActivityMoreInfo.class.getName(), started().getComponent().getClassName());

        storeSession(createUser("SplashDone", 2, 1, "1991-02-02", "Hello there"));
        Robolectric.buildActivity(ActivitySplash.class).setup();
        assertEquals(ActivityMain.class.getName(), started().getComponent().getClassName());

        // A token and secret the server does not know: the splash must fall back to the entry
        // screen and wipe the stored session, token and nickname alike.
        prefs().edit().putString("token", "nope").putString("secret", "nope").commit();
        Robolectric.buildActivity(ActivitySplash.class).setup();
        next(ActivityLogOrReg.class);
        assertEquals("", prefs().getString("token", ""));
        assertEquals("", prefs().getString("nickname", ""));
    }

    @Test
    public void logInShowsServerErrorThenOpensMain() throws Exception {
        // Created with a bio, so a successful log-in lands on ActivityMain rather than on the
        // profile steps.
        UserInfo user = createUser("LoginUser", 2, 1, "1992-03-03", "About me");
        ActivityLogOrReg start = Robolectric.buildActivity(ActivityLogOrReg.class).setup().get();
        start.findViewById(R.id.btn_login).performClick();
        UserLoginActivity login = next(UserLoginActivity.class);

        type(login, R.id.et_email, "loginuser@example.com");
        type(login, R.id.et_password, "wrong-one");
        tap(login, R.id.btn_login);
        // The server's refusal reaches the user as a toast starting with "error: ", and no token
        // is stored.
        waitFor(() -> "error: Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", prefs().getString("token", ""));

        // Only the password changes; the email typed above stays in its field.
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);
        next(ActivityMain.class);
        // On success the log-in screen finishes itself, and the stored user_id and the bio read
        // back from the server show the session belongs to this user.
        assertTrue(login.isFinishing());
        assertEquals(user.user_id, prefs().getInt("user_id", 0));
        assertEquals("About me", own().plus.bio);
    }

    @Test
    public void registerByGpsAndAreaPopupThenLogInOnAFreshStart() throws Exception {
        ActivityLogOrReg start = Robolectric.buildActivity(ActivityLogOrReg.class).setup().get();
        start.findViewById(R.id.btn_signup).performClick();
        ActivityRegister reg = next(ActivityRegister.class);

        // pickRow's index is the option row. Row 1 is expected to give gender 2, checked at the
        // end, and picking it opens the orientation dialog, whose row 0 is taken next.
        reg.findViewById(R.id.layout_xingbie).performClick();
        pickRow(1);   // Woman, then the orientation dialog opens
        pickRow(0);   // Straight
        reg.findViewById(R.id.tv_continue1).performClick();
        reg.findViewById(R.id.tv_find_men).performClick();
        reg.findViewById(R.id.tv_continue2).performClick();

        type(reg, R.id.et_nickname, "RegUser");
        // GPS is on at a fixed position and the permission is granted before the tap, so the
        // location is resolved from the last known position into a city and region name.
        gps(true, 34.06, -118.25);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final TextView location = reg.findViewById(R.id.tv_location);
        location.performClick();
        waitFor(() -> "Los Angeles, California".equals(location.getText().toString()));

        // A second tap opens the area popup; the city chosen there replaces the GPS result.
        location.performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.layout_city).performClick();
        choose(pop, "San Francisco");
        pop.getContentView().findViewById(R.id.tv_save).performClick();
        waitFor(() -> "San Francisco, California".equals(location.getText().toString()));

        // DatePicker months count from 0, so month 4 is May and the server is expected to hold
        // 1990-05-20.
        birthday(reg, 1990, 4, 20);
        type(reg, R.id.et_email, "reguser@example.com");
        type(reg, R.id.et_password, PASSWORD);
        reg.findViewById(R.id.tv_signup).performClick();
        next(ActivityMoreInfo.class);

        // Clearing prefs drops the session, so a fresh splash must route to the entry screen, and
        // the new account has to log in with what was registered.
        prefs().edit().clear().commit();
        Robolectric.buildActivity(ActivitySplash.class).setup();
        next(ActivityLogOrReg.class).findViewById(R.id.btn_login).performClick();
        UserLoginActivity login = next(UserLoginActivity.class);
        type(login, R.id.et_email, "reguser@example.com");
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);
        next(ActivityMain.class);
        // gender 2 and lookfor.gender 1 come from the Woman row and the find-men tap above.
        UserInfo me = own();
        assertEquals("RegUser", me.nickname);
        assertEquals(2, me.gender);
        assertEquals(1, me.lookfor.gender);
        assertEquals("1990-05-20", me.birth);
        assertEquals("2", me.city.id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void completeProfileUploadsChoicesRotatedPhotosAndBio() throws Exception {
        // No bio, so this user still has the profile steps to do.
        storeSession(createUser("MoreUser", 1, 2, "1990-01-01", null));
        ActivityMoreInfo more = Robolectric.buildActivity(ActivityMoreInfo.class).setup().get();
        // Tapping options 1 and 3 is expected to yield dating_type "1010", checked at the end.
        more.findViewById(R.id.tv_opento_1).performClick();
        more.findViewById(R.id.tv_opento_3).performClick();
        more.findViewById(R.id.tv_continue1).performClick();

        more.findViewById(R.id.tv_min_age).performClick();
        // The age popup holds two NumberPickers. Waiting for tv_max_age to read 40 shows the
        // popup's save was applied to the screen.
        View ages = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((NumberPicker) ages.findViewById(R.id.np_min_age)).setValue(25);
        ((NumberPicker) ages.findViewById(R.id.np_max_age)).setValue(40);
        ages.findViewById(R.id.tv_save).performClick();
        final TextView maxAge = more.findViewById(R.id.tv_max_age);
        waitFor(() -> "40".equals(maxAge.getText().toString()));
        more.findViewById(R.id.tv_continue2).performClick();

        // Storage permission is granted up front, so the grid tap goes to the picker instead of
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView grid = more.findViewById(R.id.gridview_picture);
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(more).getNextStartedActivity();   // taken off the list that next() reads
        assertEquals(MultiImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // Four PNGs of known sizes; the sizes let the end of the test tell the uploaded photos
        // apart and detect a rotation.
        ArrayList<String> paths = new ArrayList<>();
        paths.add(image(more, "wide.png", 60, 30));
        paths.add(image(more, "tall.png", 30, 50));
        paths.add(image(more, "extra.png", 40, 40));
        paths.add(image(more, "fourth.png", 20, 20));
        shadowOf(more).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        // pump lets the picked images load into the grid before the next tap.
        pump(200);
        grid.performItemClick(null, 3, 3);   // head photo, then picked again with fewer pictures
        more.findViewById(R.id.img_head).performClick();
        picker = shadowOf(more).getNextStartedActivity();
        // The second pick returns three of the earlier files plus, placed first, a path with no
        // file behind it.
        paths.remove(3);
        paths.add(0, new File(more.getFilesDir(), "gone.png").getAbsolutePath());   // a picked file that is missing
        shadowOf(more).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", new ArrayList<>(paths)));
        pump(200);
        grid.performItemClick(null, 1, 1);
        // getView builds a fresh cell view for position 2; tapping its delete icon removes that
        // picture.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.item_image_del).performClick();
        grid.performItemClick(null, 2, 2);   // an empty cell opens the picker, the paths left chosen
        picker = shadowOf(more).getNextStartedActivity();
        // default_list must equal what is still chosen: the list without its fourth entry, still
        // including the missing file.
        paths.remove(3);
        assertEquals(paths, picker.getStringArrayListExtra("default_list"));
        shadowOf(more).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", paths));
        pump(200);
        // Turns the picture in cell 0 to the right; the 60 by 30 source is expected back as 30 by
        // 60.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_rotate_right).performClick();
        View next = more.findViewById(R.id.tv_continue3);
        // With pictures in place, the third step's continue button is enabled.
        assertTrue(next.isEnabled());
        next.performClick();

        // The leading and trailing spaces are expected to be trimmed before the bio is saved.
        type(more, R.id.et_message, "  I like long walks  ");
        more.findViewById(R.id.tv_done).performClick();
        next(ActivityMain.class);
        UserInfo me = own();
        assertEquals("I like long walks", me.plus.bio);
        assertEquals("1010", me.lookfor.dating_type);
        assertEquals(25, me.lookfor.min_age);
        assertEquals(40, me.lookfor.max_age);
        // One of the three paths has no file, so two photos reach the server. Index 0 is the head
        // photo, the 30 by 50 picture.
        assertEquals(2, me.photos.size());
        assertEquals(0, me.main_photo_index);
        // The photo URLs are read directly with ImageIO, so the sizes come from the stored bytes.
        BufferedImage head = ImageIO.read(new URL(me.photos.get(0).url));
        assertEquals(30, head.getWidth());
        assertEquals(50, head.getHeight());
        BufferedImage turned = ImageIO.read(new URL(me.photos.get(1).url));
        assertEquals(30, turned.getWidth());
        assertEquals(60, turned.getHeight());
        // The bio is expected in prefs as well as on the server.
        assertEquals("I like long walks", prefs().getString("bio", ""));
    }

    @Test
    public void sessionUpkeepRefreshesTokenBlocksDisabledUserAndLogsOutOnHttp401() throws Exception {
        UserInfo user = createUser("KeepUser", 1, 2, "1990-01-01", "Still here");
        storeSession(user);
        // expireToken makes the stored token stale on the server, so the splash's first call must
        // renew it.
        server.expireToken(user.access.token);
        Robolectric.buildActivity(ActivitySplash.class).setup();
        assertEquals(ActivityMain.class.getName(), started().getComponent().getClassName());
        // The renewed token differs from the old one while the secret stays the same, and the new
        // token works for a fresh call.
        String renewed = prefs().getString("token", "");
        assertNotEquals(user.access.token, renewed);
        assertEquals(user.access.secret, prefs().getString("secret", ""));
        assertEquals(200, ApiClient.getApiService().getUserInfo(renewed, 0, 0).execute().body().status);

        // The account is disabled through the API, then ActivityMain is started. It must send the
        // user to the entry screen with userblock=1 and the notice shown, wipe the token and show
        // a toast.
        assertEquals(200, ApiClient.getApiService().disableAccount(renewed, MarketUtils.encrypt(PASSWORD)).execute().body().status);
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityLogOrReg blocked = next(ActivityLogOrReg.class);
        assertEquals(1, blocked.getIntent().getIntExtra("userblock", 0));
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.tv_userblock).getVisibility());
        assertEquals("", prefs().getString("token", ""));
        assertTrue(ShadowToast.showedToast("This account is disabled"));
        // Destroying the main screen and pumping lets its pending work finish. The loop after it
        // drains every queued start, so the next check sees only the 401 path's intent.
        main.pause().stop().destroy();
        pump(1000);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

        // A session that the 401 handler can clear.
        prefs().edit().putString("token", "t401").putString("secret", "s401").commit();
        Call<Result<Void>> call = ApiClient.getApiService().logout("t401");
        // A BaseCallback is fed a raw HTTP 401 response without any network call. It must restart
        // at the entry screen with FLAG_ACTIVITY_CLEAR_TASK and clear the token; onSuccess is
        // empty because only the error path is checked.
        new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
            }
        }.onResponse(call, Response.<Result<Void>>error(401, ResponseBody.create(null, "")));
        assertTrue((shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags()
                & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        next(ActivityLogOrReg.class);
        assertEquals("", prefs().getString("token", ""));
    }

    @Test
    public void signOutLogsOutClearsSessionAndOpensLogInOrRegister() throws Exception {
        UserInfo user = createUser("OutUser", 1, 2, "1990-01-01", "Bye");
        storeSession(user);
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        // Signing out asks first; tv_model_positive is the confirming button.
        setting.findViewById(R.id.layout_sign_out).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_model_positive).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The main screen and its websocket don't stay behind the log-in screen.
        assertTrue((shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags()
                & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        next(ActivityLogOrReg.class);
        assertTrue(setting.isFinishing());
        assertEquals("", prefs().getString("token", ""));
        // The old token is expected to be refused with status 401, showing that the server side
        // logged out too.
        assertEquals(401, ApiClient.getApiService().getUserInfo(user.access.token, 0, 0).execute().body().status);
    }

    @Test
    public void logInRefusesEmptyFieldsBeforeAnyCall() throws Exception {
        // Each empty-field case must toast its message and do nothing else: no progress dialog and
        // no started screen.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        String noEmail = login.getString(R.string.error_email_empty);
        tap(login, R.id.btn_login);
        assertEquals(noEmail, ShadowToast.getTextOfLatestToast());
        // With only a password filled in, the email check still fails first.
        type(login, R.id.et_password, PASSWORD);
        tap(login, R.id.btn_login);
        assertEquals(noEmail, ShadowToast.getTextOfLatestToast());
        // The password is emptied again, so only that field is missing.
        type(login, R.id.et_password, "");
        type(login, R.id.et_email, "someone@example.com");
        tap(login, R.id.btn_login);
        assertEquals(login.getString(R.string.error_password_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        pump(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void expiredTokenIsRenewedAndEachCallRetriedOnce() throws Exception {
        UserInfo user = createUser("RetryUser", 1, 2, "1990-01-01", "Retry");
        storeSession(user);
        // Every call made with a stale token is expected to renew the token, retry, and return the
        // normal result.
        server.expireToken(user.access.token);
        Result<UserInfo> got = ApiClient.getApiService().getUserInfo(user.access.token, 0, 0).execute().body();
        assertEquals(200, got.status);
        assertEquals("RetryUser", got.data.nickname);
        String second = prefs().getString("token", "");
        assertNotEquals(user.access.token, second);
        // A second renewal works the same way for a different API call and gives a third token.
        server.expireToken(second);
        assertEquals(200, ApiClient.getApiService().updateLonAndLat(second, "-118.25", "34.06").execute().body().status);
        String third = prefs().getString("token", "");
        assertNotEquals(second, third);

        server.expireToken(third);
        // With a wrong secret the renewal fails: the call returns 401 and the stored token is left
        // as it was.
        prefs().edit().putString("secret", "wrong").commit();
        Result<UserInfo> refused = ApiClient.getApiService().getUserInfo(third, 0, 0).execute().body();
        assertEquals(401, refused.status);
        assertEquals(third, prefs().getString("token", ""));
    }

    @Test
    public void registerStepsRefuseMissingInputAndLocationFallsBackToAreaPopup() throws Exception {
        ActivityRegister reg = Robolectric.buildActivity(ActivityRegister.class).setup().get();
        // Each assertRefused taps a step's button and checks that step's tip. The checks run in
        // the order the screen validates its fields.
        assertRefused(reg, R.id.tv_continue1, R.string.register_tip_1);
        reg.findViewById(R.id.layout_xingbie).performClick();
        // Picking a gender opens the second dialog; cancelling it leaves orientation unset, so tip
        // 2 follows.
        pickRow(0);
        ShadowDialog.getLatestDialog().cancel();
        assertRefused(reg, R.id.tv_continue1, R.string.register_tip_2);
        reg.findViewById(R.id.layout_xingquxiang).performClick();
        pickRow(0);
        reg.findViewById(R.id.tv_continue1).performClick();
        assertRefused(reg, R.id.tv_continue2, R.string.register_tip_3);
        // Two taps on find-women select it and then unselect it, leaving no choice and the same
        // tip.
        reg.findViewById(R.id.tv_find_women).performClick();
        reg.findViewById(R.id.tv_find_women).performClick();
        assertRefused(reg, R.id.tv_continue2, R.string.register_tip_3);
        reg.findViewById(R.id.tv_find_couple).performClick();
        reg.findViewById(R.id.tv_continue2).performClick();

        assertRefused(reg, R.id.tv_signup, R.string.reg_nickname_empty_tip);
        // With spaces around it, the one-letter nickname fails the length check rather than the
        // empty check.
        type(reg, R.id.et_nickname, " A ");
        assertRefused(reg, R.id.tv_signup, R.string.reg_nickname_length_tip);
        type(reg, R.id.et_nickname, "Refusal");
        assertRefused(reg, R.id.tv_signup, R.string.reg_location_empty_tip);

        // Counting the window manager's views before and after the tap shows whether the tap added
        // a window.
        ShadowWindowManagerImpl windows = Shadow.extract(reg.getWindowManager());
        int shown = windows.getViews().size();
        // With every provider off, tapping location is expected to add exactly one window.
        gps(false, 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        reg.findViewById(R.id.tv_location).performClick();
        assertEquals(shown + 1, windows.getViews().size());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();

        // GPS is available but the permission is denied, so the tap must fall back to the area
        // popup, where country, region and city are chosen in turn.
        gps(true, 34.06, -118.25);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        reg.findViewById(R.id.tv_location).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.getContentView().findViewById(R.id.layout_country).performClick();
        choose(pop, "United States");
        choose(pop, "California");
        choose(pop, "San Diego");
        pop.getContentView().findViewById(R.id.tv_save).performClick();
        final TextView location = reg.findViewById(R.id.tv_location);
        waitFor(() -> "San Diego, California".equals(location.getText().toString()));

        assertRefused(reg, R.id.tv_signup, R.string.reg_birth_empty_tip);
        birthday(reg, 1995, 0, 1);
        assertRefused(reg, R.id.tv_signup, R.string.reg_email_empty_tip);
        type(reg, R.id.et_email, "refusal@example.com");
        assertRefused(reg, R.id.tv_signup, R.string.reg_password_empty_tip);
        // A five-character password is refused with the length tip, and the field is emptied.
        type(reg, R.id.et_password, "12345");
        assertRefused(reg, R.id.tv_signup, R.string.reg_password_length_tip);
        assertEquals("", ((EditText) reg.findViewById(R.id.et_password)).getText().toString());
        // None of the refused steps may start another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the view and lets the main looper run (log-in's click handler takes one tap per looper turn). */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * pump gives the click's toast time to appear before the latest toast is read.
     */
    private static void assertRefused(Activity activity, int button, int message) throws Exception {
        activity.findViewById(button).performClick();
        pump(100);
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    /** The next activity the app starts, not started. */
    private static Intent started() throws Exception {
        // A one-slot array lets the lambda hand back the intent it took off the queue.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static UserInfo own() throws Exception {
        // Reads the logged-in user from the server with the stored token, so the checks see what
        // the server saved.
        return ApiClient.getApiService().getUserInfo(prefs().getString("token", ""), 0, 0).execute().body().data;
    }

    /** Taps a row of the single-choice dialog on top. */
    private static void pickRow(int index) {
        // Rows sit at even child indexes of layout_xuanxiang, so row 1 is child 2.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.layout_xuanxiang)).getChildAt(index * 2).performClick();
    }

    private static void birthday(Activity activity, int year, int month, int day) {
        activity.findViewById(R.id.tv_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month. The looper is idled so the date listener runs before
        // the caller checks anything.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** GPS on with a last known position, or every provider off. */
    private static void gps(boolean on, double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        // The network and passive providers are turned off so only GPS can answer. A position is
        // stored only when GPS is on, and it is timestamped with the current time.
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        if (on) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(System.currentTimeMillis());
            lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        }
    }

    /** Waits until the popup's list offers the name, then taps that row. */
    private static void choose(PopupWindow pop, final String name) throws Exception {
        // The adapter may be set or filled later, so the search runs inside waitFor, and a null
        // adapter counts as not ready yet.
        final ListView list = pop.getContentView().findViewById(R.id.listview_data);
        final View[] row = new View[1];
        waitFor(() -> {
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View v = adapter.getView(i, null, list);
                if (name.equals(((TextView) v.findViewById(R.id.tv_name)).getText().toString())) {
                    row[0] = v;
                    return true;
                }
            }
            return false;
        });
        // The tap goes to layout_item inside the row view that matched.
        row[0].findViewById(R.id.layout_item).performClick();
    }

    private static String image(Context context, String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // The left half is one colour and the right half another, so the written PNG shows
                // its orientation in its pixels.
                image.setRGB(x, y, x < width / 2 ? 0xCC3333 : 0x3333CC);
            }
        }
        // The file goes in the app's files dir, and its absolute path is returned, the form the
        // picker's result carries.
        File file = new File(context.getFilesDir(), name);
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }
}
