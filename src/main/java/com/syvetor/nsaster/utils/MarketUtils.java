/*
 * Static helpers with no state of their own; they work on the "setting" preferences passed in or
 * opened through NSAApplication's context. SaveUserInfo and SaveUserInfo_Login both write profile
 * fields through putUserInfo. ClearUserInfo removes those keys plus the session, and saveTokenInfo
 * rewrites only the session. For pictures, decodeSampled is the shared first step of
 * getBitmapFromSDCard and GetBase64ByImagePath, and bitmapToBase64 encodes the result. Profile
 * lines are built by Join and Place, with ages coming from GetAge.
 */
package com.syvetor.nsaster.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.model.CommentInfoList;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.MomentInfoList;
import com.syvetor.nsaster.model.PhotoInfo;
import com.syvetor.nsaster.model.TokenInfo;
import com.syvetor.nsaster.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

/**
 * Static helpers: stored session and profile (preferences "setting"), pictures, dates, texts of
 * the profile codes.
 */
public class MarketUtils {

    /**
     * Every key SaveUserInfo writes; ClearUserInfo removes these and token/secret.
     */
    private static final String[] USER_KEYS = {"user_id", "nickname", "birth", "gender", "sexuality",
            "relationship", "height", "body_type", "smoking", "drinking", "verified", "is_vip",
            "vip_start_time", "like_num", "left_like_num", "photos", "main_photo_index",
            "country_id", "country_name", "country_iso", "state_id", "state_name", "city_id",
            "city_name", "bio", "date_idea", "lookfor_gender", "lookfor_min_age", "lookfor_max_age",
            "lookfor_dating_type", "push_notification", "email_notification"};

    /**
     * Upload size limit in pixels, used both as the sampling target and as the cap for the final
     * scaling in GetBase64ByImagePath.
     */
    private static final int MAX_PHOTO_SIDE = 1024;

    //------------------------------------------------------ 尺寸、设备

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10dp at
        // density 2.75 gives 27.5 + 0.5, which is 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Google Play is there when its store app is installed.
     */
    public static boolean CheckSupportGooglePlay(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed; that
            // exception is the false case.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String GetClientVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName can be null, so the fallback is "".
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Device id without READ_PHONE_STATE: ANDROID_ID, else an id derived from the build.
     */
    public static String getTelImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MODEL + Build.PRODUCT;
            // nameUUIDFromBytes is deterministic, so the same build strings give the same id on
            // every call.
            id = UUID.nameUUIDFromBytes(build.getBytes()).toString();
        }
        return id;
    }

    public static boolean isNetConnect() {
        ConnectivityManager cm = (ConnectivityManager) NSAApplication.getGlobalContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * resId is a colour, or a drawable whose middle pixel gives the colour (bg_gray when blank).
     */
    public static void setStatusBarColor(Activity activity, int resId) {
        int color;
        // A colour resource is used as it is. Only a drawable goes through the sampling and the
        // transparent fallback below.
        if ("color".equals(activity.getResources().getResourceTypeName(resId))) {
            color = activity.getResources().getColor(resId);
        } else {
            Drawable drawable = activity.getResources().getDrawable(resId);
            if (drawable instanceof ColorDrawable) {
                color = ((ColorDrawable) drawable).getColor();
            } else {
                // The drawable is rendered into a 10x10 bitmap and the pixel at (5,5) is taken as
                // its colour.
                Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, 10, 10);
                drawable.draw(new Canvas(bitmap));
                color = bitmap.getPixel(5, 5);
                bitmap.recycle();
            }
            // A fully transparent sample, for example from an empty drawable, falls back to
            // bg_gray.
            if (Color.alpha(color) == 0) {
                color = activity.getResources().getColor(R.color.bg_gray);
            }
        }
        Window window = activity.getWindow();
        // The window only paints the status bar colour when it draws the system bar backgrounds
        // and is not translucent, so the flags are set first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Store page of the package: the market app, else the Play web page.
     */
    public static void launchAppDetail(Activity activity, String pkg) {
        try {
            // The market: scheme throws ActivityNotFoundException when no app handles it; the web
            // URL is the fallback.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        // The list is at the bottom when the visible extent plus the offset reaches the range:
        // with range 2000, extent 800 and offset 1200 this is true. A list too short to scroll is
        // also at the bottom.
        return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange();
    }

    /**
     * One-way password encoding for register, log in and password change: SHA-256, lower-case hex.
     */
    public static String encrypt(String str) {
        try {
            // UTF-8 is set explicitly so that the digest does not depend on the device's default
            // charset; the 32 digest bytes become 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns a negative byte into 0..255, so -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    //------------------------------------------------------ 用户信息存储

    public static void ClearUserInfo(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("token");
        editor.remove("secret");
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static void SaveUserInfo(SharedPreferences sp, UserInfo userInfo) {
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, userInfo);
        editor.apply();
    }

    public static void SaveUserInfo_Login(SharedPreferences sp, UserInfo userInfo) {
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, userInfo);
        // Without access, the stored token and secret stay as they were.
        if (userInfo.access != null) {
            editor.putString("token", userInfo.access.token);
            editor.putString("secret", userInfo.access.secret);
        }
        editor.apply();
    }

    private static void putUserInfo(SharedPreferences.Editor editor, UserInfo u) {
        editor.putInt("user_id", u.user_id);
        // putString with a null value removes the key, so a null field leaves readers with their
        // own default value.
        editor.putString("nickname", u.nickname);
        editor.putString("birth", u.birth);
        editor.putInt("gender", u.gender);
        editor.putInt("sexuality", u.sexuality);
        editor.putInt("relationship", u.relationship);
        editor.putInt("verified", u.verified);
        editor.putInt("is_vip", u.is_vip);
        editor.putLong("vip_start_time", u.vip_start_time);
        editor.putInt("left_like_num", u.left_like_num);
        // The photos are stored as Gson JSON, or as "" when there are none; GetPhotoListByJson
        // reads them back.
        editor.putString("photos", u.photos != null ? new Gson().toJson(u.photos) : "");
        editor.putInt("main_photo_index", u.main_photo_index);

        UserInfo.Plus plus = u.plus;
        // like_num comes from plus when plus is present, else from the top-level field.
        editor.putInt("like_num", plus != null ? plus.like_num : u.like_num);
        // When plus is missing, its fields are stored as 0 and "" so that no value from an earlier
        // profile remains.
        editor.putInt("height", plus != null ? plus.height : 0);
        editor.putInt("body_type", plus != null ? plus.body_type : 0);
        editor.putInt("smoking", plus != null ? plus.smoking : 0);
        editor.putInt("drinking", plus != null ? plus.drinking : 0);
        editor.putString("bio", plus != null ? plus.bio : "");
        editor.putString("date_idea", plus != null ? plus.date_idea : "");

        editor.putString("country_id", u.country != null ? u.country.id : "");
        editor.putString("country_name", u.country != null ? u.country.name : "");
        editor.putString("country_iso", u.country != null ? u.country.iso : "");
        editor.putString("state_id", u.state != null ? u.state.id : "");
        editor.putString("state_name", u.state != null ? u.state.name : "");
        editor.putString("city_id", u.city != null ? u.city.id : "");
        editor.putString("city_name", u.city != null ? u.city.name : "");

        UserInfo.Lookfor lookfor = u.lookfor;
        editor.putInt("lookfor_gender", lookfor != null ? lookfor.gender : 0);
        editor.putInt("lookfor_min_age", lookfor != null ? lookfor.min_age : 0);
        editor.putInt("lookfor_max_age", lookfor != null ? lookfor.max_age : 0);
        editor.putString("lookfor_dating_type", lookfor != null ? lookfor.dating_type : "");

        // Both notification switches default to 1 when push_switch is missing.
        editor.putInt("push_notification", u.push_switch != null ? u.push_switch.push_notification : 1);
        editor.putInt("email_notification", u.push_switch != null ? u.push_switch.email_notification : 1);
    }

    public static void SaveUserCommentAndMoment(CommentInfoList commentInfoList, MomentInfoList momentInfoList) {
        // Comments and moments are kept in the application object, not in preferences.
        NSAApplication.getInstance().set_commentAndMoment(commentInfoList, momentInfoList);
    }

    public static void SaveLeftLikeNum(SharedPreferences sp, int left_like_num) {
        // Only this key is written; the rest of the profile is untouched.
        sp.edit().putInt("left_like_num", left_like_num).apply();
    }

    /**
     * Runs on OkHttp threads, so it opens "setting" itself; commit() so a retry reads the new token.
     */
    public static void saveTokenInfo(TokenInfo tokenInfo) {
        // The file is opened by name, so it must be the same "setting" file that callers pass in
        // as sp elsewhere.
        SharedPreferences.Editor editor = NSAApplication.getGlobalContext()
                .getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
        editor.putString("token", tokenInfo.token);
        // A null secret means the server did not rotate it, so the stored one is kept.
        if (tokenInfo.secret != null) {
            editor.putString("secret", tokenInfo.secret);
        }
        editor.commit();
    }

    /**
     * Photos stored by SaveUserInfo; all are server photos (type 2). Never null.
     */
    public static List<PhotoInfo> GetPhotoListByJson(String json) {
        List<PhotoInfo> list = null;
        if (!TextUtils.isEmpty(json)) {
            // Gson returns null for the JSON literal null; the check below turns that into an
            // empty list.
            list = new Gson().fromJson(json, new TypeToken<ArrayList<PhotoInfo>>() {
            }.getType());
        }
        if (list == null) {
            list = new ArrayList<PhotoInfo>();
        }
        for (PhotoInfo info : list) {
            info.type = 2;
        }
        return list;
    }

    /**
     * Local list from R.array.country_data ("id|iso|name"); type 1 (search filter) starts with
     * Anywhere (id "0").
     */
    public static Vector<Country> GetCountryDatas(Context context, int type) {
        Vector<Country> vec = new Vector<Country>();
        if (type == 1) {
            Country anywhere = new Country();
            // Anywhere is added first, so it heads the list in the filter.
            anywhere.id = "0";
            anywhere.iso = "anywhere";
            anywhere.name = "Anywhere";
            vec.add(anywhere);
        }
        for (String item : context.getResources().getStringArray(R.array.country_data)) {
            // The limit of 3 keeps any further '|' inside the name: "5|xx|A|B" gives the name
            // "A|B". An entry with fewer than three fields throws.
            String[] arr = item.split("\\|", 3);
            Country country = new Country();
            country.id = arr[0];
            country.iso = arr[1];
            country.name = arr[2];
            vec.add(country);
        }
        return vec;
    }

    //------------------------------------------------------ 消息、时间

    /**
     * 1 text, 2 picture (pic_before prefix, or the expired-picture marker pic_before1).
     */
    public static int CheckMessageType(String message) {
        Context context = NSAApplication.getGlobalContext();
        // A message is a picture when it starts with pic_before or contains pic_before1 anywhere;
        // null counts as text.
        if (message != null && (message.startsWith(context.getString(R.string.pic_before))
                || message.indexOf(context.getString(R.string.pic_before1)) >= 0)) {
            return 2;
        }
        return 1;
    }

    /**
     * date "yyyy/MM/dd HH:mm:ss" shown as HH:mm today, MM/dd HH:mm this year, else with the year.
     */
    public static String CompareDate(String date) {
        try {
            // The date is parsed in the default time zone. A string that cannot be parsed is
            // returned as it was given.
            return ShowTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date));
        } catch (ParseException e) {
            return date;
        }
    }

    public static String CompareDate(long seconds) {
        // Seconds since the epoch, times 1000 in long arithmetic to get milliseconds.
        return ShowTime(new Date(seconds * 1000));
    }

    private static String ShowTime(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String pattern;
        // The year is compared first because DAY_OF_YEAR repeats every year: the same day in
        // another year still gets the full pattern.
        if (cal.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "yyyy/MM/dd HH:mm";
        } else if (cal.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM/dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String GetCommentShowTime(long seconds) {
        // Date only, with no time.
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date(seconds * 1000));
    }

    /**
     * end - begin in hours ("hh") or minutes ("mi"); other units give seconds.
     */
    public static long dateDiff(String unit, Calendar begin, Calendar end) {
        // Integer division truncates: 90 minutes gives 1 for "hh", 90 for "mi" and 5400 otherwise.
        // The result is negative when end is before begin.
        long millis = end.getTimeInMillis() - begin.getTimeInMillis();
        if ("hh".equals(unit)) {
            return millis / (60 * 60 * 1000);
        } else if ("mi".equals(unit)) {
            return millis / (60 * 1000);
        }
        return millis / 1000;
    }

    //------------------------------------------------------ 图片

    /**
     * jpg, png, gif, bmp or webp from the file header; "" when not a supported picture.
     */
    public static String GetPictureType(String path) {
        // Twelve bytes cover the longest signature checked here, WEBP at bytes 8 to 11.
        byte[] head = new byte[12];
        int len;
        try {
            InputStream in = new FileInputStream(path);
            try {
                // A single read can return fewer bytes, or -1 for an empty file, so each check
                // below first tests len.
                len = in.read(head);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return "";
        }
        // Bytes are signed in Java, so & 0xff is needed to compare against values above 127, such
        // as 0xff and 0xd8.
        if (len >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
            return "jpg";
        } else if (len >= 4 && (head[0] & 0xff) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return "png";
        } else if (len >= 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return "gif";
        } else if (len >= 2 && head[0] == 'B' && head[1] == 'M') {
            return "bmp";
        } else if (len >= 12 && head[0] == 'R' && head[1] == 'I' && head[8] == 'W' && head[9] == 'E'
                && head[10] == 'B' && head[11] == 'P') {
            return "webp";
        }
        return "";
    }

    /**
     * EXIF rotation of the file in degrees (0, 90, 180, 270).
     */
    public static int getBitmapDegree(String path) {
        try {
            // A missing tag counts as normal. Mirrored orientations also fall to the default case
            // and give 0.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // A file without readable EXIF data is treated as upright.
            return 0;
        }
    }

    public static Bitmap rotateBitmapByDegree(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // Passing true smooths the rotated pixels. A new bitmap is returned, and the input is not
        // recycled.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Decodes the file upright (EXIF rotation applied) and scales it to width x height; null when
     * the file cannot be decoded.
     */
    public static Bitmap getBitmapFromSDCard(String path, int width, int height) {
        int degree = getBitmapDegree(path);
        // For 90 or 270 degrees the stored picture is on its side, so the sampling target swaps: a
        // 300x400 request decodes aiming at 400x300.
        boolean turned = degree == 90 || degree == 270;
        Bitmap bitmap = decodeSampled(path, turned ? height : width, turned ? width : height);
        if (bitmap == null) {
            return null;
        }
        if (degree != 0) {
            bitmap = rotateBitmapByDegree(bitmap, degree);
        }
        // The final scaling is to exactly width x height, whatever the picture's aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap decodeSampled(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass reads only outWidth and outHeight. An undecodable file leaves them at -1, the
        // loop does not run, and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // sample is the largest power of two that keeps both sides at or above the request. For
        // 4000x3000 with a request of 1024: 2000 and 1500 pass, 1000 fails, so sample is 2 and the
        // decode gives 2000x1500.
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * JPEG, base64 on one line.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64ToBitmap(String base64) {
        try {
            // Invalid base64 throws IllegalArgumentException, which gives null; decodeByteArray
            // also returns null for bytes that are not an image.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * File rotated by degree (any multiple of 90), longest side at most MAX_PHOTO_SIDE, as base64;
     * "" when the file cannot be decoded.
     */
    public static String GetBase64ByImagePath(String path, int degree) {
        Bitmap bitmap = decodeSampled(path, MAX_PHOTO_SIDE, MAX_PHOTO_SIDE);
        if (bitmap == null) {
            return "";
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Continuing the 2000x1500 example: the scale is 1024/2000 = 0.512, which gives 1024x768.
        if (longest > MAX_PHOTO_SIDE) {
            float scale = (float) MAX_PHOTO_SIDE / longest;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // This normalizes the angle into 0..359, so -90 becomes 270 and 450 becomes 90.
        int turn = ((degree % 360) + 360) % 360;
        if (turn != 0) {
            bitmap = rotateBitmapByDegree(bitmap, turn);
        }
        return bitmapToBase64(bitmap);
    }

    /**
     * Chat picture size: the longer side gets 40% of the screen width, the aspect ratio is kept.
     */
    public static Pair<Integer, Integer> CalculateImageWidthHeight(int screenWidth, int width, int height) {
        // A 1080-pixel screen gives a maximum of 432, and 800x600 becomes 432x324 by integer
        // division.
        int max = (int) (screenWidth * 0.4);
        if (width >= height) {
            return new Pair<Integer, Integer>(max, max * height / width);
        }
        return new Pair<Integer, Integer>(max * width / height, max);
    }

    //------------------------------------------------------ 资料文字

    /**
     * Age in years from "yyyy-MM-dd"; "" when the date cannot be read.
     */
    public static String GetUserAgeByBirthday(String birth) {
        int age = GetAge(birth);
        // -1 is GetAge's value for a date that is missing or cannot be read.
        return age >= 0 ? String.valueOf(age) : "";
    }

    private static int GetAge(String birth) {
        if (TextUtils.isEmpty(birth)) {
            return -1;
        }
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birth));
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
            // A birthday not yet reached this year takes one off: born in June, with today in May
            // 30 years later, the age is 29.
            if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH) || (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                    && now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return age;
        } catch (ParseException e) {
            return -1;
        }
    }

    private static String Join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Empty parts are dropped and the separator only goes between kept parts, so Join("",
            // "X", "Y") gives "X, Y".
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    /**
     * city, state when a city is set, else state, country, else the country alone.
     */
    private static String Place(String country, String state, String city) {
        if (!TextUtils.isEmpty(city)) {
            // When a city is set, the country is left out.
            return Join(city, state);
        } else if (!TextUtils.isEmpty(state)) {
            return Join(state, country);
        }
        return country;
    }

    /**
     * Tile line: age, state, country code.
     */
    public static String GetUserInfoByCondition(Context context, String birth, String countryIso, String stateName) {
        return Join(GetUserAgeByBirthday(birth), stateName, countryIso);
    }

    /**
     * Own profile line: gender, age, place.
     */
    public static String GetUserInfoByCondition(Context context, String birth, int gender,
                                                String countryName, String stateName, String cityName) {
        String[] genders = context.getResources().getStringArray(R.array.xingbie_1);
        // The gender value is 1-based into xingbie_1; any value outside the array gives "".
        String genderStr = gender >= 1 && gender <= genders.length ? genders[gender - 1] : "";
        return Join(genderStr, GetUserAgeByBirthday(birth), Place(countryName, stateName, cityName));
    }

    /**
     * Profile line: age, place.
     */
    public static String GetUserInfoByCondition_1(Context context, String birth, String country, String state, String city) {
        return Join(GetUserAgeByBirthday(birth), Place(country, state, city));
    }

    /**
     * n is a 1-based index into the resource array, here and in the other ...ByInt helpers; 0 or a
     * value past the end throws ArrayIndexOutOfBoundsException.
     */
    public static String GetUserSexualityByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.xingquxiang)[n - 1];
    }

    public static String GetUserHeightByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.height_content)[n - 1];
    }

    public static String GetUserRelationshipByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.relationship_content)[n - 1];
    }

    public static String GetUserBodyTypeByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.body_type_content)[n - 1];
    }

    public static String GetUserSmokingByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.smoking_content)[n - 1];
    }

    public static String GetUserDrinkingByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.drinking_content)[n - 1];
    }

    public static String GetUserLookingforByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.looking_for_gender)[n - 1];
    }

    public static String GetFilterActivityByInt(Context context, int n) {
        return context.getResources().getStringArray(R.array.activity_content)[n - 1];
    }

    /**
     * HTML: the connnections_open_to entries flagged '1' in dating_type, then the age range.
     */
    public static String GetUserLookingfor(Context context, String dating_type, int min, int max) {
        String[] types = context.getResources().getStringArray(R.array.connnections_open_to);
        List<String> chosen = new ArrayList<String>();
        // The loop stops at the shorter of the two lengths: "101" with three types picks the first
        // and the third. The names are HTML-encoded because the result is HTML.
        for (int i = 0; i < dating_type.length() && i < types.length; i++) {
            if (dating_type.charAt(i) == '1') {
                chosen.add(TextUtils.htmlEncode(types[i]));
            }
        }
        // The types and the age range are on separate lines, for example "A, C<br/>18 - 30"; with
        // no flags set the text starts with the line break.
        return TextUtils.join(", ", chosen) + "<br/>" + min + " - " + max;
    }
}
