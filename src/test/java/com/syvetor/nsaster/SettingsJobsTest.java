/*
 * Drives the settings screens and the VIP purchase flow end to end under Robolectric. Each test
 * creates a user, stores a session for it, and opens a screen by clicking a row on ActivitySetting
 * or the main screen. It then types into the fields, submits, and checks the outcome in three
 * places: toasts or finishing, the stored preferences, and the server's own record fetched through
 * ApiClient. The waits go through waitFor with a condition, because a screen may react after the
 * click returns. Billing is swapped through PlayBilling.setStore with signer, whose RSA key is
 * checked against the public half handed to server, and the @After method puts both back to
 * unpaid.
 */
package com.syvetor.nsaster;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.syvetor.nsaster.activity.ActivityAbout;
import com.syvetor.nsaster.activity.ActivityBlockedUsers;
import com.syvetor.nsaster.activity.ActivityChangeEmail;
import com.syvetor.nsaster.activity.ActivityChangePassword;
import com.syvetor.nsaster.activity.ActivityDefaultWeb;
import com.syvetor.nsaster.activity.ActivityDisableAccount;
import com.syvetor.nsaster.activity.ActivityFeedback;
import com.syvetor.nsaster.activity.ActivityLogOrReg;
import com.syvetor.nsaster.activity.ActivityNotifications;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivitySetting;
import com.syvetor.nsaster.common.Fragment_Main_2;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.model.UserInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 the settings screens, J22 the VIP purchase. */
public class SettingsJobsTest extends JobTestSupport {

    /**
     * Runs after every test. signer(null) gives a store that answers unpaid, and the Play key is
     * cleared, so a signing store or key set by onlyAVerifiedPurchaseMakesVip cannot carry into
     * the next test.
     */
    @After
    public void unpaidBilling() {
        PlayBilling.setStore(signer(null));
        server.setPlayPublicKey(null);
    }

    /** A Play store that pays and signs {"orderId","productId"} with the key, or answers unpaid when the key is null. */
    private static PlayBilling.Store signer(final PrivateKey key) {
        // The anonymous store captures the key. The purchase data is a JSON string built by
        // concatenation: orderId A1 and productId p1 give {"orderId":"A1","productId":"p1"}. The
        // signature covers exactly these UTF-8 bytes, so any change to the string before it is
        // verified makes verification fail.
        return new PlayBilling.Store() {
            @Override
            public void purchase(Activity activity, String productId, String orderId, PlayBilling.PurchaseListener listener) {
                if (key == null) {
                    // Unpaid answer: paid is false and both data and signature are null, the same
                    // as the stub's default store.
                    listener.onPurchaseResult(false, null, null);
                    return;
                }
                try {
                    String data = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\"}";
                    Signature s = Signature.getInstance("SHA1withRSA");
                    s.initSign(key);
                    s.update(data.getBytes(StandardCharsets.UTF_8));
                    // The signature is Base64 with NO_WRAP, so it has no line breaks and stays a
                    // single string next to the data.
                    listener.onPurchaseResult(true, data, Base64.encodeToString(s.sign(), Base64.NO_WRAP));
                } catch (Exception e) {
                    // Store.purchase declares no checked exceptions, so signing errors are
                    // rethrown unchecked; a broken key fails the test instead of looking like an
                    // unpaid answer.
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /** Opens ActivitySetting, taps the row and returns the screen it opens. */
    private static <T extends Activity> T open(int row, Class<T> type) throws Exception {
        // A new ActivitySetting is built and set up (created, started, resumed) on every call, so
        // each open starts from a fresh settings screen whose rows exist before the click.
        Robolectric.buildActivity(ActivitySetting.class).setup().get().findViewById(row).performClick();
        return next(type);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only the latest toast is compared, so waiting on a text that is already the last toast
     * succeeds at once.
     */
    private static void toast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * isFinishing is polled instead of checked once, since the screen may finish some time after
     * the click returns.
     */
    private static void finished(final Activity a) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing();
            }
        });
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Result<UserInfo> login(String email, String pass) throws Exception {
        // Logs in straight through the API, not through the screens, with the password passed
        // through MarketUtils.encrypt and the other arguments fixed at "n", 0, 0. The tests read
        // status from the body: 200 where login must work, 403 where it must be refused.
        return ApiClient.getApiService().loginUser(email, MarketUtils.encrypt(pass), "n", 0, 0).execute().body();
    }

    private static UserInfo own(UserInfo u) throws Exception {
        // Fetches the user's record from the server with the session token on every call, so it
        // sees changes made by the screens rather than the UserInfo returned at creation.
        return ApiClient.getApiService().getUserInfo(u.access.token, 0, 0).execute().body().data;
    }

    private static void installPlay() {
        // Registers a package named com.android.vending with Robolectric's package manager so the
        // app sees Google Play as installed. Without it, tapNewest shows the tip dialog instead of
        // the pay screen, as onlyAVerifiedPurchaseMakesVip checks.
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(play);
    }

    @Test
    public void notificationSwitchesChangeTheServer() throws Exception {
        UserInfo u = createUser("NoteAnn", 2, 1, "1991-03-03", "Ann");
        storeSession(u);
        ActivityNotifications a = open(R.id.layout_notifications, ActivityNotifications.class);
        final ImageView push = (ImageView) a.findViewById(R.id.img_push);
        // The first click turns push off. The wait reads the preference with default 1, so it ends
        // only once 0 has actually been stored.
        push.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getInt("push_notification", 1) == 0;
            }
        });
        // The switch image must follow the stored value; getCreatedFromResId tells which drawable
        // resource the ImageView was given.
        assertEquals(R.mipmap.switch_off, shadowOf(push.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.img_email).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getInt("email_notification", 1) == 0;
            }
        });
        // own(u) asks the server, which shows that both switches were sent there and not only
        // stored locally.
        assertEquals(0, own(u).push_switch.push_notification);
        assertEquals(0, own(u).push_switch.email_notification);
        // A second click turns push back on. The default is now 0, so the wait ends only when 1
        // has been stored.
        push.performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs().getInt("push_notification", 0) == 1;
            }
        });
        assertEquals(1, own(u).push_switch.push_notification);
        assertEquals(R.mipmap.switch_on, shadowOf(push.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void blockedUsersArePagedAndUnblocked() throws Exception {
        final UserInfo u = createUser("BlockAnn", 2, 1, "1991-03-03", "Ann");
        for (int i = 0; i < 21; i++) {
            UserInfo o = createUser("Blocked" + i, 1, 2, "1990-01-01", null);
            // Every block is made through the API, and 200 is asserted each time, so a failed
            // block shows up here and not later as a wrong count.
            assertEquals(200, ApiClient.getApiService().blockUser(u.access.token, o.user_id).execute().body().status);
        }
        storeSession(u);
        ActivityBlockedUsers a = open(R.id.layout_blocked_profiles, ActivityBlockedUsers.class);
        final RecyclerView list = (RecyclerView) a.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 21 users are blocked, and the adapter first reports 21 items. Scrolling to the
                // end must raise it to 22, so one item is not a user. After one unblock the
                // adapter shows 21 while the server reports 20.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 21;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Scrolls 3000 pixels on every poll until the count reaches 22, so the end is
                // reached however many polls that takes.
                list.scrollBy(0, 3000);
                return list.getAdapter().getItemCount() == 22;
            }
        });
        // findViewHolderForAdapterPosition gives null for a position with no laid-out view, so the
        // list goes back to the top and gets time to lay out first.
        list.scrollToPosition(0);
        pump(200);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // The name is kept so the server's remaining list can be checked for it after the unblock.
        String name = ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
        row.findViewById(R.id.tv_unblock).performClick();
        toast(str(R.string.successfully));
        assertEquals(21, list.getAdapter().getItemCount());
        // One page of 50 covers all remaining blocked users, so the total of 20 and the name check
        // see every one of them.
        UserInfoList left = ApiClient.getApiService().queryBlockUserList(u.access.token, 1, 50).execute().body().data;
        assertEquals(20, left.total);
        for (UserInfo o : left.users) assertFalse(name.equals(o.nickname));
    }

    @Test
    public void changeEmailMovesTheLogIn() throws Exception {
        storeSession(createUser("MailAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityChangeEmail a = open(R.id.layout_email_address, ActivityChangeEmail.class);
        // The old address is the one the account created as MailAnn is expected to log in with.
        type(a, R.id.et_old_email, "mailann@example.com");
        type(a, R.id.et_new_email, "mailann.new@example.com");
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_submit).performClick();
        finished(a);
        // After the change, the new address logs in with 200 and the old one is refused with 403.
        assertEquals(200, login("mailann.new@example.com", PASSWORD).status);
        assertEquals(403, login("mailann@example.com", PASSWORD).status);
    }

    @Test
    public void changePasswordThenTheNewOneLogsIn() throws Exception {
        storeSession(createUser("PassAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityChangePassword a = open(R.id.layout_password, ActivityChangePassword.class);
        // The first submit has no new password and expects the empty tip. The second gives
        // "short", five letters, and expects the length tip.
        type(a, R.id.et_old_password, PASSWORD);
        a.findViewById(R.id.btn_submit).performClick();
        toast(str(R.string.reg_password_empty_tip));
        type(a, R.id.et_new_password, "short");
        a.findViewById(R.id.btn_submit).performClick();
        toast(str(R.string.reg_password_length_tip));
        // Neither refusal may finish the screen or change the password, which the login with the
        // old password confirms.
        pump(300);
        assertFalse(a.isFinishing());
        assertEquals(200, login("passann@example.com", PASSWORD).status);
        // brandnew7 is accepted: the screen finishes, the new password logs in and the old one is
        // refused.
        type(a, R.id.et_new_password, "brandnew7");
        a.findViewById(R.id.btn_submit).performClick();
        finished(a);
        assertEquals(200, login("passann@example.com", "brandnew7").status);
        assertEquals(403, login("passann@example.com", PASSWORD).status);
    }

    @Test
    public void feedbackIsSent() throws Exception {
        storeSession(createUser("FeedAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityFeedback a = open(R.id.layout_send_us_feedback, ActivityFeedback.class);
        type(a, R.id.et_content, "Nice app");
        a.findViewById(R.id.btn_submit).performClick();
        toast(str(R.string.successfully));
        // Checked once, right after the toast, so the screen must already be finishing when the
        // success toast appears.
        assertTrue(a.isFinishing());
    }

    @Test
    public void disableAccountSignsOutForGood() throws Exception {
        storeSession(createUser("GoneAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityDisableAccount a = open(R.id.layout_disable_your_account, ActivityDisableAccount.class);
        type(a, R.id.et_password, PASSWORD);
        a.findViewById(R.id.btn_submit).performClick();
        // Disabling must lead to ActivityLogOrReg and remove the stored token.
        next(ActivityLogOrReg.class);
        assertNull(prefs().getString("token", null));
        Result<UserInfo> r = login("goneann@example.com", PASSWORD);
        // The server itself refuses with 403 and this reason, so disabling is more than a local
        // sign-out.
        assertEquals(403, r.status);
        assertEquals("This account is disabled", r.error);
    }

    @Test
    public void aboutAndWebPages() throws Exception {
        storeSession(createUser("AboutAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityAbout about = open(R.id.layout_about, ActivityAbout.class);
        // The label is "Version " followed by GetClientVersion, and the next line requires that
        // version to be non-empty, so the label is more than the prefix.
        assertEquals("Version " + MarketUtils.GetClientVersion(about), ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        assertFalse(MarketUtils.GetClientVersion(about).isEmpty());
        // A fresh settings screen is opened; the terms row must open ActivityDefaultWeb titled
        // terms_conditions and loading that URL.
        ActivityDefaultWeb web = open(R.id.layout_terms_conditions, ActivityDefaultWeb.class);
        assertEquals(str(R.string.terms_conditions), ((TextView) web.findViewById(R.id.base_tv_title)).getText().toString());
        assertEquals("https://app-site.example/terms.html", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Empty or wrong input is refused with the server's reason, and nothing changes. */
    @Test
    public void formsRefuseBadInput() throws Exception {
        // TakenBob is created only so that its e-mail is already in use for the change-e-mail case
        // below.
        createUser("TakenBob", 1, 2, "1990-01-01", null);
        storeSession(createUser("RuleAnn", 2, 1, "1991-03-03", "Ann"));
        ActivityFeedback fb = open(R.id.layout_send_us_feedback, ActivityFeedback.class);
        // Content of only spaces is refused as empty, and the feedback screen stays open.
        type(fb, R.id.et_content, "   ");
        fb.findViewById(R.id.btn_submit).performClick();
        toast(str(R.string.act_feedback_empty));
        assertFalse(fb.isFinishing());

        ActivityChangePassword pw = open(R.id.layout_password, ActivityChangePassword.class);
        type(pw, R.id.et_old_password, "wrong");
        type(pw, R.id.et_new_password, "brandnew7");
        pw.findViewById(R.id.btn_submit).performClick();
        // The expected texts from here on are the server's messages, compared word for word with
        // the latest toast.
        toast("The old password is wrong");
        assertFalse(pw.isFinishing());

        ActivityChangeEmail em = open(R.id.layout_email_address, ActivityChangeEmail.class);
        type(em, R.id.et_old_email, "ruleann@example.com");
        type(em, R.id.et_new_email, "rule.new@example.com");
        type(em, R.id.et_password, "wrong");
        em.findViewById(R.id.btn_submit).performClick();
        toast("The old e-mail or the password is wrong");
        // Same screen, second try: the right password, but an address that is already in use,
        // TakenBob's, gives a different refusal.
        type(em, R.id.et_new_email, "takenbob@example.com");
        type(em, R.id.et_password, PASSWORD);
        em.findViewById(R.id.btn_submit).performClick();
        toast("This e-mail is already registered");
        assertFalse(em.isFinishing());

        ActivityDisableAccount da = open(R.id.layout_disable_your_account, ActivityDisableAccount.class);
        // Submitting with no password typed is refused as a wrong password, and the token stays
        // stored, so the session survives.
        da.findViewById(R.id.btn_submit).performClick();
        toast("The password is wrong");
        assertFalse(da.isFinishing());
        assertTrue(prefs().contains("token"));
        // The original password still logs in, showing that none of the refused forms changed the
        // account.
        assertEquals(200, login("ruleann@example.com", PASSWORD).status);
    }

    /** Taps the Newest tab of the main screen, the VIP gate (Fragment_Main_2). */
    private static void tapNewest() throws Exception {
        // setup creates ActivityMain with its fragments, and pump gives it time. The activities
        // started so far are then cleared, so next and getNextStartedActivity see only what the
        // tap starts.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        pump(300);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The click goes to layout_newest in every Fragment_Main_2 found; if none is attached,
        // nothing is clicked.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Fragment_Main_2) f.getView().findViewById(R.id.layout_newest).performClick();
    }

    /** Opens ActivityPayVIP through the gate and waits for the products. */
    private static ActivityPayVIP payScreen() throws Exception {
        tapNewest();
        // The pay screen must show the fifth benefit text, and the wait then polls until exactly
        // three product rows have been added.
        ActivityPayVIP a = next(ActivityPayVIP.class);
        assertEquals(str(R.string.act_vip_benefit_5), ((TextView) a.findViewById(R.id.tv_benefit)).getText().toString());
        final LinearLayout products = (LinearLayout) a.findViewById(R.id.layout_products);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return products.getChildCount() == 3;
            }
        });
        return a;
    }

    @Test
    public void vipPurchaseIsUnpaidSoNoVip() throws Exception {
        UserInfo u = createUser("PayAnn", 2, 1, "1991-03-03", "Ann");
        storeSession(u);
        // Play is installed, but the store is unpaid, either the stub's default or the one put
        // back after the previous test.
        installPlay();
        ActivityPayVIP a = payScreen();
        ((LinearLayout) a.findViewById(R.id.layout_products)).getChildAt(0).performClick();
        toast(str(R.string.act_pay_unpaid));
        assertEquals(0, own(u).is_vip);
        assertEquals(0, prefs().getInt("is_vip", -1));
        assertFalse(a.isFinishing());
    }

    /** No Google Play: the tip, no purchase screen. A forged purchase is refused; a verified one makes the user VIP. */
    @Test
    public void onlyAVerifiedPurchaseMakesVip() throws Exception {
        UserInfo u = createUser("VerAnn", 2, 1, "1991-03-03", "Ann");
        storeSession(u);
        tapNewest();
        // Play is not installed yet, so the tap shows a dialog with the zhifu_tip message and
        // starts no activity.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.zhifu_tip), ((TextView) tip.findViewById(R.id.tv_model_message)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        installPlay();
        // Two 1024-bit RSA pairs. The server gets only play's public key, so a signature made with
        // forger's private key cannot verify.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        KeyPair play = gen.generateKeyPair(), forger = gen.generateKeyPair();
        server.setPlayPublicKey(play.getPublic());
        ActivityPayVIP a = payScreen();
        // The second product row is kept and clicked twice: first with the forger's store, then
        // with the real key's store.
        View product = ((LinearLayout) a.findViewById(R.id.layout_products)).getChildAt(1);
        PlayBilling.setStore(signer(forger.getPrivate()));
        product.performClick();
        toast("The purchase is not genuine");
        // The forged purchase changes nothing: is_vip stays 0 on the server and in the stored
        // preferences.
        assertEquals(0, own(u).is_vip);
        assertEquals(0, prefs().getInt("is_vip", -1));

        PlayBilling.setStore(signer(play.getPrivate()));
        product.performClick();
        // The verified purchase finishes the pay screen and sets is_vip to 1 locally and on the
        // server, with a positive vip_start_time.
        finished(a);
        assertEquals(1, prefs().getInt("is_vip", 0));
        assertEquals(1, own(u).is_vip);
        assertTrue(own(u).vip_start_time > 0);
    }
}
