package com.syvetor.nsaster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app under Robolectric against the backend stand-in on a free loopback port, one per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {

    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        // A fresh server per test class, so that the users of one class don't show in another's lists.
        if (server != null) {
            server.stop();
        }
        server = StubServer.start();
        // Read by ApiClient.init (NSAApplication.onCreate), WsManagerNew and ActivityRegister's geocoder call.
        System.setProperty("nsaster.api", server.baseUrl());
        System.setProperty("nsaster.geocoder", server.baseUrl().replaceAll("/$", ""));
    }

    /** Runs the main looper (its clock included) and gives the network threads time, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Runs the main looper for the given time (its clock and the real one), letting network answers arrive meanwhile. */
    public static void pump(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts, checks its class and starts it like the host would. */
    public static <T extends Activity> T next(final Class<T> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertNotNull(started[0].getComponent());
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    public static final String PASSWORD = "secret1";

    /**
     * Makes a user in Los Angeles (United States) through the app's API client, with e-mail nickname@example.com and
     * PASSWORD; gender and lookfor are the app's codes (1 man, 2 woman, 3 couple; show-me 1..7). A non-null bio
     * completes the profile (dating types, ages 18..99). Returns the server's answer with its session (access).
     */
    public static UserInfo createUser(String nickname, int gender, int lookfor, String birth, String bio) throws Exception {
        Result<UserInfo> created = ApiClient.getApiService().createUser(gender, 1, lookfor, nickname, "234", "1", "1",
                birth, nickname.toLowerCase() + "@example.com", MarketUtils.encrypt(PASSWORD), null, null).execute().body();
        assertEquals(created == null ? null : created.error, 200, created.status);
        if (bio != null) {
            Result<Void> done = ApiClient.getApiService().updateUserDetails(created.data.access.token, "1100", 18, 99, bio,
                    0, "", "", "", "", "", "").execute().body();
            assertEquals(200, done.status);
        }
        return created.data;
    }

    /** The app's "setting" preferences. */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    /** Stores the user's session and profile as the app does after log-in (the profile is read fresh from the server). */
    public static void storeSession(UserInfo user) throws Exception {
        Result<UserInfo> own = ApiClient.getApiService().getUserInfo(user.access.token, 1, 1).execute().body();
        own.data.access = user.access;
        MarketUtils.SaveUserInfo_Login(prefs(), own.data);
        MarketUtils.SaveUserCommentAndMoment(own.data.comments, own.data.moments);
    }

    /** A PNG file of that size, its left half blue and its right half orange. */
    public static File png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, x < w / 2 ? 0xff2040c0 : 0xffe0a020);
        File f = File.createTempFile("pic", ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    public static String b64(File f) throws Exception {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
    }

    /** Runs the step until a request of the app reaches a port that closes each connection (a network failure). */
    public static void failingNetwork(Runnable step) throws Exception {
        final ServerSocket dead = new ServerSocket(0);
        final AtomicInteger tries = new AtomicInteger();
        new Thread(() -> {
            try {
                while (true) {
                    dead.accept().close();
                    tries.incrementAndGet();
                }
            } catch (Exception ignored) {
            }
        }).start();
        System.setProperty("nsaster.api", "http://127.0.0.1:" + dead.getLocalPort() + "/");
        ApiClient.init();
        try {
            waitFor(() -> {
                step.run();
                return tries.get() > 0;
            });
            pump(500);
        } finally {
            dead.close();
            System.setProperty("nsaster.api", server.baseUrl());
            ApiClient.init();
        }
    }
}
