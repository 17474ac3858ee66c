// Stand-in for the app's backend server: in-memory accounts, profiles, likes, chat, moments, VIP orders and their rules.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final int DAILY_LIKES = 20, ALERT_LIKES = 5, TOKEN_TTL = 30 * 86400, RECOMMENDED_MAX = 50;
    static final Object VOID = new Object();
    static final String[][] PRODUCTS = {{"vip_1_month", "9.99", "1 Month VIP"},
            {"vip_3_months", "24.99", "3 Months VIP"}, {"vip_12_months", "79.99", "12 Months VIP"}};

    static final class Err extends RuntimeException {
        final int status;
        final Object data;
        Err(int status, String msg) { this(status, msg, null); }
        Err(int status, String msg, Object data) { super(msg); this.status = status; this.data = data; }
    }

    static final class User {
        int id, gender, sexuality, relationship, height, bodyType, smoking, drinking, status, reviewStatus = 1;
        int isVip, lookGender, minAge = 18, maxAge = 99, pushNote = 1, emailNote = 1, mainPhoto, likesToday;
        String email, pass, nickname, birth, bio = "", dateIdea = "", datingType = "", countryId, stateId, cityId;
        String gpsLon = "", gpsLat = "", likeDay = "";
        long vipStart, createdAt, updatedAt, lastActive, buzzSeen;
        final List<Integer> photos = new ArrayList<>();
    }

    static final class Photo { int id, owner; byte[] bytes; boolean png; }
    static final class Like { int from, to; long at; boolean viewed, hiddenByFrom, hiddenByTo; }
    static final class Msg { int id, conv, from, to; String text; long at; boolean read; }
    static final class Conv { int id, a, b; final Map<Integer, Integer> cleared = new HashMap<>(); }
    static final class Moment { int id, user; String text; long at; final List<Integer> photos = new ArrayList<>(); }
    static final class Comment { int id, from, homepage; String text; long at; }
    static final class Session { String token, secret; int user; long expiresAt; }
    static final class Order { String trx, product, amount, status = "0"; int user; boolean open = true; }

    private final Places places;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Photo> photos = new HashMap<>();
    private final List<Like> likes = new ArrayList<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Conv> convs = new ArrayList<>();
    private final List<Moment> moments = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final Set<String> blocks = new LinkedHashSet<>();
    private final Set<String> bookmarks = new LinkedHashSet<>();
    private final List<Object[]> reports = new ArrayList<>();
    private final List<Object[]> feedback = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Object[]> outbox = new ArrayList<>();
    private int seq;
    private String base = "";
    private PublicKey playKey;

    Store(Places places) { this.places = places; }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static long now() { return System.currentTimeMillis(); }

    synchronized void setPlayKey(PublicKey key) { playKey = key; }

    synchronized void expireToken(String token) {
        Session s = sessions.get(token);
        if (s != null) s.expiresAt = 0;
    }

    synchronized String gps(String email) { User u = byEmail(email); return u == null ? null : u.gpsLat + "," + u.gpsLon; }

    synchronized Photo photo(int id) { return photos.get(id); }

    synchronized List<Object[]> drain() {
        List<Object[]> l = new ArrayList<>(outbox);
        outbox.clear();
        return l;
    }

    // ---------------------------------------------------------------- HTTP entry

    synchronized Map<String, Object> call(String method, String path, Map<String, String> p, String base) {
        this.base = base;
        try {
            Object data = route(method, path, p);
            return m("status", 200, "result", "success", "data", data == VOID ? new LinkedHashMap<>() : data);
        } catch (Err e) {
            Map<String, Object> r = m("status", e.status, "result", "error", "error", e.getMessage());
            if (e.data != null) r.put("data", e.data);
            return r;
        }
    }

    private Object route(String method, String path, Map<String, String> p) {
        switch (path) {
            case "v1/country": return places.countryList();
            case "v1/state": return places.stateList(s(p, "country_id"));
            case "v1/city": return places.cityList(s(p, "state_id"));
            case "v1/location_lookup": return places.lookup(p.get("country"), p.get("state"), p.get("city"));
            case "v1/user/login": return login(p);
            case "v1/user/create": return create(p);
            case "v1/user/revoke_token": return revoke(p);
            default: if (!path.matches("v[12]/.+")) throw new Err(404, "Unknown call " + path);
        }
        User me = auth(p);
        switch (path) {
            case "v1/app/check_version": {
                // stubserver.min_version: the lowest app version accepted, such as 1.0.1; compared as the app sends
                // it (X-APP-VERSION, without dots). With no setting every version is accepted.
                String min = System.getProperty("stubserver.min_version", "");
                boolean old = !min.isEmpty() && Long.parseLong("0" + s(p, "X-APP-VERSION").replaceAll("\\D", ""))
                        < Long.parseLong("0" + min.replaceAll("\\D", ""));
                return m("can_use", old ? 0 : 1, "new_version", old ? min : "", "version_message",
                        old ? "Version " + min + " or later is needed" : "");
            }
            case "v1/app/vip_products": {
                List<Object> l = new ArrayList<>();
                for (String[] x : PRODUCTS) l.add(m("id", x[0], "amount", x[1], "title", x[2]));
                return m("vips", l);
            }
            case "v1/app/phurcase": return order(me, s(p, "product_id"));
            case "v1/app/google_in_app_phurcase": return verifyPurchase(me, s(p, "purchase_data"), s(p, "signature"), s(p, "trx_id"));
            case "v1/user/logout": sessions.remove(s(p, "token")); return VOID;
            case "v1/user": return own(me, i(p, "include_comments"), i(p, "include_moments"));
            case "v1/user/info": {
                User u = user(i(p, "user_id"));
                return full(userJson(u, me), u, me, i(p, "include_comments"), i(p, "include_moments"));
            }
            case "v1/user/change_email": return changeEmail(me, s(p, "old_email"), s(p, "new_email"), s(p, "password"));
            case "v1/user/change_password": {
                if (!me.pass.equals(s(p, "old_password"))) throw new Err(403, "The old password is wrong");
                me.pass = required(p, "new_password");
                return VOID;
            }
            case "v1/user/set_disabled": {
                if (!me.pass.equals(s(p, "password"))) throw new Err(403, "The password is wrong");
                me.status = 1;
                return VOID;
            }
            case "v1/user/block": blocks.add(pair(me.id, other(me, p).id)); return VOID;
            case "v1/user/unblock": blocks.remove(pair(me.id, other(me, p).id)); return VOID;
            case "v1/user/bookmark": bookmarks.add(pair(me.id, other(me, p).id)); return VOID;
            case "v1/user/unbookmark": bookmarks.remove(pair(me.id, other(me, p).id)); return VOID;
            case "v2/user/like_me_list": return likeMeList(me, p);
            case "v1/user/like_list": {
                List<User> l = new ArrayList<>();
                for (Like k : newestFirst(likes)) if (k.from == me.id && !k.hiddenByFrom) l.add(users.get(k.to));
                return userList(l, me, p);
            }
            case "v1/user/block_list": return userList(pairList(blocks, me.id), me, p);
            case "v1/user/bookmark_list": return userList(pairList(bookmarks, me.id), me, p);
            case "v2/user/search": return userList(search(me, p, false), me, p);
            case "v1/user/newest": return userList(search(me, p, true), me, p);
            case "v1/user/recommended": return recommended(me);
            case "v1/user/hide_like": like(me.id, other(me, p).id, true).hiddenByFrom = true; return VOID;
            case "v1/user/hide_like_me": like(other(me, p).id, me.id, true).hiddenByTo = true; return VOID;
            case "v2/user/convs": return convList(me, p);
            case "v2/user/conv": return convMessages(me, p);
            case "v1/user/delete_conv": {
                Conv c = conv(me, i(p, "conv_id"));
                int max = 0;
                for (Msg x : msgs) if (x.conv == c.id) max = Math.max(max, x.id);
                c.cleared.put(me.id, max);
                return VOID;
            }
            case "v1/user/mark_read_conv": {
                Conv c = conv(me, i(p, "conv_id"));
                for (Msg x : msgs) if (x.conv == c.id && x.to == me.id) x.read = true;
                return VOID;
            }
            case "v1/user/moment_list": {
                User u = user(i(p, "user_id"));
                List<Object> l = new ArrayList<>();
                for (Moment x : newestFirst(moments)) if (x.user == u.id) l.add(momentJson(x));
                return m("total", l.size(), "moments", page(l, p));
            }
            case "v1/user/moment": return postMoment(me, p);
            case "v1/user/moment_delete": {
                Moment x = null;
                for (Moment y : moments) if (y.id == i(p, "moment_id")) x = y;
                if (x == null) throw new Err(400, "No such moment");
                if (x.user != me.id) throw new Err(403, "Not your moment");
                moments.remove(x);
                return VOID;
            }
            case "v1/user/comment": return "POST".equals(method) ? postComment(me, p) : commentList(me, p);
            case "v1/user/buzz": return buzz(me, p);
            case "v2/user/report":
                reports.add(new Object[]{me.id, other(me, p).id, required(p, "reason"), now()});
                return VOID;
            case "v1/user/feedback":
                feedback.add(new Object[]{me.id, required(p, "content"), now()});
                return VOID;
            case "v1/user/push_switch": {
                int v = i(p, "value");
                if (v != 0 && v != 1) throw new Err(400, "value must be 0 or 1");
                if ("push_notification".equals(s(p, "type"))) me.pushNote = v;
                else if ("email_notification".equals(s(p, "type"))) me.emailNote = v;
                else throw new Err(400, "Unknown switch");
                return VOID;
            }
            case "v2/user/update/basic": return updateBasic(me, p);
            case "v1/user/update/bio": me.bio = required(p, "bio"); me.updatedAt = now(); return VOID;
            case "v1/user/update/date_idea": me.dateIdea = s(p, "date_idea").trim(); me.updatedAt = now(); return VOID;
            case "v1/user/more_details": return moreDetails(me, p);
            case "v1/user/update/lookfor": {
                lookfor(me, i(p, "gender"), s(p, "dating_type"), i(p, "min_age"), i(p, "max_age"));
                me.updatedAt = now();
                return VOID;
            }
            case "v1/user/update/photos": return updatePhotos(me, p);
            case "v1/user/update_gps": {
                me.gpsLon = number(p, "gps_lon");
                me.gpsLat = number(p, "gps_lat");
                return VOID;
            }
            case "v2/user/like": return likeUser(me, other(me, p));
            default: throw new Err(404, "Unknown call " + path);
        }
    }

    // ---------------------------------------------------------------- parameters

    private static String s(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static int i(Map<String, String> p, String k) {
        String v = s(p, k).trim();
        if (v.isEmpty()) return 0;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new Err(400, k + " is not a number");
        }
    }

    private static String required(Map<String, String> p, String k) {
        String v = s(p, k).trim();
        if (v.isEmpty()) throw new Err(400, k + " is empty");
        return v;
    }

    private static String number(Map<String, String> p, String k) {
        try {
            Double.parseDouble(s(p, k));
            return s(p, k);
        } catch (NumberFormatException e) {
            throw new Err(400, k + " is not a number");
        }
    }

    private static boolean any(String id) { return id == null || id.isEmpty() || "0".equals(id); }

    private static String pair(int a, int b) { return a + ":" + b; }

    private User user(int id) {
        User u = users.get(id);
        if (u == null) throw new Err(400, "No such user");
        return u;
    }

    private User other(User me, Map<String, String> p) {
        User u = user(i(p, "to_id"));
        if (u == me) throw new Err(400, "That is you");
        return u;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- accounts and sessions

    private User auth(Map<String, String> p) {
        Session s = sessions.get(s(p, "token"));
        if (s == null || s.expiresAt < now()) throw new Err(401, "Invalid token");
        User u = users.get(s.user);
        if (u.status == 1) throw new Err(403, "This account is disabled", m("error", "INVALID_TOKEN"));
        u.lastActive = now();
        return u;
    }

    synchronized Integer wsUser(String token) {
        Session s = sessions.get(token);
        if (s == null || s.expiresAt < now() || users.get(s.user).status == 1) return null;
        users.get(s.user).lastActive = now();
        return s.user;
    }

    synchronized boolean active(int uid) { return users.get(uid).status == 0; }

    private Map<String, Object> session(User u) {
        Session s = new Session();
        s.token = newToken();
        s.secret = newToken();
        s.user = u.id;
        s.expiresAt = now() + TOKEN_TTL * 1000L;
        sessions.put(s.token, s);
        return m("token", s.token, "secret", s.secret, "expires", TOKEN_TTL);
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private Object login(Map<String, String> p) {
        User u = byEmail(s(p, "email"));
        if (u == null || !u.pass.equals(s(p, "pass"))) throw new Err(403, "Wrong e-mail or password");
        if (u.status == 1) throw new Err(403, "This account is disabled");
        u.lastActive = now();
        Map<String, Object> j = own(u, i(p, "include_comments"), i(p, "include_moments"));
        j.put("access", session(u));
        return j;
    }

    private Object create(Map<String, String> p) {
        int gender = i(p, "gender"), look = i(p, "looking_for_gender"), sexuality = i(p, "sexuality");
        if (gender < 1 || gender > 3) throw new Err(400, "Choose a gender");
        if (look < 1 || look > 7) throw new Err(400, "Choose who you are looking for");
        if (sexuality < 1) throw new Err(400, "Choose a sexuality");
        String email = required(p, "email");
        if (byEmail(email) != null) throw new Err(400, "This e-mail is already registered");
        User u = new User();
        u.gender = gender;
        u.sexuality = sexuality;
        u.lookGender = look;
        u.nickname = nickname(p);
        u.birth = birth(p);
        place(u, p);
        u.email = email;
        u.pass = required(p, "password");
        if (p.containsKey("gps_lon") && p.containsKey("gps_lat")) {
            u.gpsLon = number(p, "gps_lon");
            u.gpsLat = number(p, "gps_lat");
        }
        u.id = ++seq;
        u.createdAt = u.lastActive = u.buzzSeen = now();
        users.put(u.id, u);
        Map<String, Object> j = own(u, 0, 0);
        j.put("access", session(u));
        return j;
    }

    private static String nickname(Map<String, String> p) {
        String n = s(p, "nickname").trim();
        if (n.length() < 2 || n.length() > 25) throw new Err(400, "The nickname needs 2 to 25 characters");
        return n;
    }

    private static String birth(Map<String, String> p) {
        try {
            return LocalDate.parse(s(p, "birth")).toString();
        } catch (Exception e) {
            throw new Err(400, "birth must be yyyy-MM-dd");
        }
    }

    private void place(User u, Map<String, String> p) {
        Places.Country c = places.country(s(p, "country_id"));
        if (c == null) throw new Err(400, "Unknown country");
        Places.State st = any(s(p, "state_id")) ? null : places.state(s(p, "state_id"));
        if (!any(s(p, "state_id")) && (st == null || !st.country_id.equals(c.id))) throw new Err(400, "Unknown state");
        Places.City ci = any(s(p, "city_id")) ? null : places.city(s(p, "city_id"));
        if (!any(s(p, "city_id")) && (ci == null || st == null || !ci.state_id.equals(st.id))) throw new Err(400, "Unknown city");
        u.countryId = c.id;
        u.stateId = st == null ? null : st.id;
        u.cityId = ci == null ? null : ci.id;
    }

    private Object revoke(Map<String, String> p) {
        Session s = sessions.get(s(p, "token"));
        if (s == null || !s.secret.equals(s(p, "secret"))) throw new Err(403, "The session can't be renewed");
        if (users.get(s.user).status == 1) throw new Err(403, "This account is disabled", m("error", "INVALID_TOKEN"));
        sessions.remove(s.token);
        s.token = newToken();
        s.expiresAt = now() + TOKEN_TTL * 1000L;
        sessions.put(s.token, s);
        return m("token", s.token, "secret", s.secret, "expires", TOKEN_TTL);
    }

    private Object changeEmail(User me, String oldEmail, String newEmail, String pass) {
        if (!me.email.equalsIgnoreCase(oldEmail.trim()) || !me.pass.equals(pass)) throw new Err(403, "The old e-mail or the password is wrong");
        if (newEmail.trim().isEmpty()) throw new Err(400, "new_email is empty");
        User o = byEmail(newEmail);
        if (o != null && o != me) throw new Err(400, "This e-mail is already registered");
        me.email = newEmail.trim();
        return VOID;
    }

    // ---------------------------------------------------------------- profiles

    private String photoUrl(int id) {
        Photo ph = photos.get(id);
        return base + "photos/" + id + (ph != null && ph.png ? ".png" : ".jpg");
    }

    private String mainPhoto(User u) {
        return u.photos.isEmpty() ? "" : photoUrl(u.photos.get(Math.min(u.mainPhoto, u.photos.size() - 1)));
    }

    private boolean liked(int from, int to) { return like(from, to, false) != null; }

    private boolean blockedEither(int a, int b) { return blocks.contains(pair(a, b)) || blocks.contains(pair(b, a)); }

    private boolean sent(int from, int to) {
        for (Msg x : msgs) if (x.from == from && x.to == to) return true;
        return false;
    }

    private int likeNum(User u) {
        int n = 0;
        for (Like k : likes) if (k.to == u.id) n++;
        return n;
    }

    private int leftLikes(User u) {
        if (u.isVip == 1) return -1;
        return u.likeDay.equals(LocalDate.now(ZoneOffset.UTC).toString()) ? Math.max(0, DAILY_LIKES - u.likesToday) : DAILY_LIKES;
    }

    private Map<String, Object> userJson(User u, User v) {
        List<Object> ph = new ArrayList<>();
        for (int id : u.photos) ph.add(m("id", id, "url", photoUrl(id), "type", 0, "degree", 0));
        boolean other = v != null && v != u;
        return m("user_id", u.id, "nickname", u.nickname, "birth", u.birth, "gender", u.gender,
                "sexuality", u.sexuality, "relationship", u.relationship, "status", u.status,
                "review_status", u.reviewStatus, "verified", 0, "is_vip", u.isVip, "vip_start_time", u.vipStart,
                "vip_expire_time", 0, "photo_url", mainPhoto(u), "photo_num", u.photos.size(), "photos", ph,
                "main_photo_index", u.mainPhoto, "like_num", likeNum(u),
                "country", Places.json(places.country(u.countryId)), "state", Places.json(places.state(u.stateId)),
                "city", Places.json(places.city(u.cityId)),
                "plus", m("user_id", u.id, "bio", u.bio, "date_idea", u.dateIdea, "height", u.height,
                        "body_type", u.bodyType, "smoking", u.smoking, "drinking", u.drinking, "like_num", likeNum(u)),
                "lookfor", m("user_id", u.id, "gender", u.lookGender, "min_age", u.minAge, "max_age", u.maxAge,
                        "dating_type", u.datingType),
                "is_updated", u.updatedAt > now() - 7 * 86400000L ? 1 : 0,
                "is_liked", other && liked(v.id, u.id) ? 1 : 0,
                "is_mutual_like", other && liked(v.id, u.id) && liked(u.id, v.id) ? 1 : 0,
                "is_other_side_sent", other && sent(u.id, v.id) ? 1 : 0,
                "is_bookmarked", other && bookmarks.contains(pair(v.id, u.id)) ? 1 : 0,
                "is_blocked", other && blocks.contains(pair(v.id, u.id)) ? 1 : 0,
                "is_viewed", 1);
    }

    private Map<String, Object> own(User u, int withComments, int withMoments) {
        Map<String, Object> j = userJson(u, u);
        j.put("email", u.email);
        j.put("left_like_num", leftLikes(u));
        j.put("push_switch", m("push_notification", u.pushNote, "email_notification", u.emailNote));
        return full(j, u, u, withComments, withMoments);
    }

    private Map<String, Object> full(Map<String, Object> j, User u, User v, int withComments, int withMoments) {
        if (withComments == 1) {
            List<Object> l = new ArrayList<>();
            for (Comment c : newestFirst(comments)) if (c.homepage == u.id) l.add(commentJson(c, v));
            j.put("comments", m("total", l.size(), "comments", new ArrayList<>(l.subList(0, Math.min(5, l.size())))));
        }
        if (withMoments == 1) {
            List<Object> l = new ArrayList<>();
            for (Moment x : newestFirst(moments)) if (x.user == u.id) l.add(momentJson(x));
            j.put("moments", m("total", l.size(), "moments", new ArrayList<>(l.subList(0, Math.min(3, l.size())))));
        }
        return j;
    }

    private Object updateBasic(User me, Map<String, String> p) {
        String nick = nickname(p), birth = birth(p);
        if (i(p, "sexuality") < 1) throw new Err(400, "Choose a sexuality");
        place(me, p);
        me.nickname = nick;
        me.birth = birth;
        me.sexuality = i(p, "sexuality");
        me.height = i(p, "height");
        me.bodyType = i(p, "body_type");
        me.smoking = i(p, "smoking");
        me.drinking = i(p, "drinking");
        me.relationship = i(p, "relationship");
        me.updatedAt = now();
        return VOID;
    }

    private static void lookfor(User me, int gender, String datingType, int min, int max) {
        if (gender < 1 || gender > 7) throw new Err(400, "Choose who you are looking for");
        if (!datingType.matches("[01]+")) throw new Err(400, "dating_type must be flags of 0 and 1");
        if (min < 0 || min > max) throw new Err(400, "The age range is wrong");
        me.lookGender = gender;
        me.datingType = datingType;
        me.minAge = min;
        me.maxAge = max;
    }

    private Object moreDetails(User me, Map<String, String> p) {
        String bio = required(p, "bio");
        lookfor(me, me.lookGender, s(p, "dating_type"), i(p, "min_age"), i(p, "max_age"));
        List<Integer> added = newPhotos(me, p, 6);
        me.bio = bio;
        if (!added.isEmpty()) {
            for (int id : me.photos) photos.remove(id);
            me.photos.clear();
            me.photos.addAll(added);
            me.mainPhoto = 0;
        }
        return VOID;
    }

    private Object updatePhotos(User me, Map<String, String> p) {
        List<Integer> del = new ArrayList<>();
        for (String x : s(p, "delete_photo_ids").split(",")) {
            if (x.trim().isEmpty()) continue;
            int id;
            try {
                id = Integer.parseInt(x.trim());
            } catch (NumberFormatException e) {
                throw new Err(400, "delete_photo_ids must be ids");
            }
            if (!me.photos.contains(id)) throw new Err(400, "Photo " + id + " is not yours");
            del.add(id);
        }
        List<Integer> added = newPhotos(me, p, 6);
        for (Integer id : del) {
            me.photos.remove(id);
            photos.remove(id);
        }
        me.photos.addAll(added);
        int main = i(p, "main_photo_index");
        me.mainPhoto = main >= 0 && main < me.photos.size() ? main : 0;
        me.updatedAt = now();
        return VOID;
    }

    private List<Integer> newPhotos(User me, Map<String, String> p, int max) {
        List<byte[]> data = new ArrayList<>();
        for (int k = 1; k <= max; k++) {
            String b64 = s(p, "photo_" + k).trim();
            if (b64.isEmpty()) continue;
            if (b64.startsWith("data:") && b64.contains(",")) b64 = b64.substring(b64.indexOf(',') + 1);
            try {
                byte[] b = Base64.getMimeDecoder().decode(b64);
                if (b.length == 0) throw new IllegalArgumentException();
                data.add(b);
            } catch (IllegalArgumentException e) {
                throw new Err(400, "photo_" + k + " is not base64");
            }
        }
        List<Integer> ids = new ArrayList<>();
        for (byte[] b : data) {
            Photo ph = new Photo();
            ph.id = ++seq;
            ph.owner = me.id;
            ph.bytes = b;
            ph.png = b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
            photos.put(ph.id, ph);
            ids.add(ph.id);
        }
        return ids;
    }

    // ---------------------------------------------------------------- likes, lists, search

    private Like like(int from, int to, boolean required) {
        for (Like k : likes) if (k.from == from && k.to == to) return k;
        if (required) throw new Err(400, "No such like");
        return null;
    }

    private Object likeUser(User me, User to) {
        if (to.status == 1) throw new Err(403, "This account is disabled");
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(me.likeDay)) {
            me.likeDay = today;
            me.likesToday = 0;
        }
        if (!liked(me.id, to.id)) {
            if (me.isVip != 1 && leftLikes(me) == 0)
                return m("left_like_num", 0, "total_like_num", DAILY_LIKES, "alert_low_like_num", ALERT_LIKES, "require_vip", 1);
            Like k = new Like();
            k.from = me.id;
            k.to = to.id;
            k.at = now();
            likes.add(k);
            me.likesToday++;
            push(me, to, "like_you", me.nickname + " liked you");
        }
        return m("left_like_num", leftLikes(me), "total_like_num", DAILY_LIKES, "alert_low_like_num", ALERT_LIKES, "require_vip", 0);
    }

    private Object likeMeList(User me, Map<String, String> p) {
        List<Like> l = new ArrayList<>();
        for (Like k : newestFirst(likes)) if (k.to == me.id && !k.hiddenByTo) l.add(k);
        List<Object> rows = new ArrayList<>();
        for (Object o : page(new ArrayList<Object>(l), p)) {
            Like k = (Like) o;
            Map<String, Object> j = userJson(users.get(k.from), me);
            j.put("is_viewed", k.viewed ? 1 : 0);
            // Only a VIP is shown who likes them, so only their reading makes the like seen.
            if (me.isVip == 1) k.viewed = true;
            rows.add(j);
        }
        return m("total", l.size(), "page", Math.max(1, i(p, "page")), "per_page", perPage(p), "users", rows);
    }

    private List<User> pairList(Set<String> set, int me) {
        List<User> l = new ArrayList<>();
        for (String x : set) {
            String[] a = x.split(":");
            if (Integer.parseInt(a[0]) == me) l.add(0, users.get(Integer.parseInt(a[1])));
        }
        return l;
    }

    private Object userList(List<User> l, User me, Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (User u : l) rows.add(userJson(u, me));
        return m("total", rows.size(), "page", Math.max(1, i(p, "page")), "per_page", perPage(p), "users", page(rows, p));
    }

    private static int perPage(Map<String, String> p) {
        int n = i(p, "per_page");
        return n > 0 ? n : 20;
    }

    private static List<Object> page(List<Object> l, Map<String, String> p) {
        int per = perPage(p), from = (Math.max(1, i(p, "page")) - 1) * per;
        if (from >= l.size()) return new ArrayList<>();
        return new ArrayList<>(l.subList(from, Math.min(l.size(), from + per)));
    }

    private static <T> List<T> newestFirst(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }

    /** Show-me code (1/2/3 one gender, 4 men+women, 5 women+couples, 6 men+couples, 7 all) contains gender. */
    static boolean showMe(int code, int gender) {
        switch (code) {
            case 1: case 2: case 3: return gender == code;
            case 4: return gender == 1 || gender == 2;
            case 5: return gender == 2 || gender == 3;
            case 6: return gender == 1 || gender == 3;
            case 7: return gender >= 1 && gender <= 3;
            default: return false;
        }
    }

    static int age(String birth) {
        try {
            return Period.between(LocalDate.parse(birth), LocalDate.now(ZoneOffset.UTC)).getYears();
        } catch (Exception e) {
            return -1;
        }
    }

    /** activity: 1 active within 15 minutes (online), 2 within a day, 3 within a week, 4 and more within 30 days. */
    static long activityWindow(int activity) {
        return activity == 1 ? 15 * 60000L : activity == 2 ? 86400000L : activity == 3 ? 7 * 86400000L : 30 * 86400000L;
    }

    private boolean visible(User me, User u) {
        return u != me && u.status == 0 && !blockedEither(me.id, u.id);
    }

    private List<User> search(User me, Map<String, String> p, boolean newest) {
        int g = i(p, "gender"), lg = i(p, "lookfor_gender"), min = i(p, "min_age"), max = i(p, "max_age"), act = i(p, "activity");
        String c = s(p, "country_id"), st = s(p, "state_id"), ci = s(p, "city_id");
        List<User> l = new ArrayList<>();
        for (User u : users.values()) {
            if (!visible(me, u)) continue;
            if (g >= 1 && g <= 7 && !showMe(g, u.gender)) continue;
            if (lg >= 1 && lg <= 3 && !showMe(u.lookGender, lg)) continue;
            if (!any(c) && !c.equals(u.countryId)) continue;
            if (!any(st) && !st.equals(u.stateId)) continue;
            if (!any(ci) && !ci.equals(u.cityId)) continue;
            int a = age(u.birth);
            if ((min > 0 && a < min) || (max > 0 && a > max)) continue;
            if (act > 0 && now() - u.lastActive > activityWindow(act)) continue;
            l.add(u);
        }
        Collections.sort(l, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return newest ? Integer.compare(b.id, a.id) : Long.compare(b.lastActive, a.lastActive);
            }
        });
        return l;
    }

    private Object recommended(User me) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) {
            Like back = like(u.id, me.id, false);
            if (visible(me, u) && showMe(me.lookGender, u.gender) && !liked(me.id, u.id) && (back == null || !back.hiddenByTo))
                l.add(u);
        }
        Collections.sort(l, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                return Long.compare(b.lastActive, a.lastActive);
            }
        });
        List<Object> rows = new ArrayList<>();
        for (User u : l.subList(0, Math.min(RECOMMENDED_MAX, l.size()))) rows.add(0, userJson(u, me));
        return rows;
    }

    // ---------------------------------------------------------------- conversations and chat

    private Conv convBetween(int a, int b) {
        for (Conv c : convs) if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
        return null;
    }

    private Conv conv(User me, int id) {
        for (Conv c : convs) if (c.id == id && (c.a == me.id || c.b == me.id)) return c;
        throw new Err(400, "No such conversation");
    }

    private List<Msg> visibleMsgs(Conv c, int uid) {
        Integer cleared = c.cleared.get(uid);
        List<Msg> l = new ArrayList<>();
        for (Msg x : msgs) if (x.conv == c.id && x.id > (cleared == null ? 0 : cleared)) l.add(x);
        return l;
    }

    private static Map<String, Object> msgJson(Msg x) {
        return m("id", x.id, "from_id", x.from, "to_id", x.to, "message", x.text, "time", x.at / 1000);
    }

    private Object convList(User me, Map<String, String> p) {
        List<Object[]> l = new ArrayList<>();
        for (Conv c : convs) {
            if (c.a != me.id && c.b != me.id) continue;
            List<Msg> v = visibleMsgs(c, me.id);
            if (v.isEmpty()) continue;
            int unread = 0;
            for (Msg x : v) if (x.to == me.id && !x.read) unread++;
            Msg last = v.get(v.size() - 1);
            User w = users.get(c.a == me.id ? c.b : c.a);
            Map<String, Object> with = userJson(w, me);
            l.add(new Object[]{last.id, m("conv_id", c.id, "unread_cnt", unread, "last_message", msgJson(last), "with", with)});
        }
        Collections.sort(l, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Integer.compare((Integer) b[0], (Integer) a[0]);
            }
        });
        List<Object> rows = new ArrayList<>();
        for (Object[] x : l) rows.add(x[1]);
        return m("total", rows.size(), "list", page(rows, p));
    }

    private Object convMessages(User me, Map<String, String> p) {
        User w = user(i(p, "with_id"));
        Conv c = convBetween(me.id, w.id);
        List<Object> rows = new ArrayList<>();
        if (c != null) for (Msg x : newestFirst(visibleMsgs(c, me.id))) if (x.id > i(p, "min_id")) rows.add(msgJson(x));
        return m("total", rows.size(), "conv_id", c == null ? 0 : c.id, "list", page(rows, p));
    }

    /** A websocket chat frame from uid; answers the ack or error frame for the sender. */
    synchronized String chat(int uid, String frame) {
        long reqId = 0;
        try {
            JsonObject o = JsonParser.parseString(frame).getAsJsonObject();
            if (o.has("reqId")) reqId = o.get("reqId").getAsLong();
            if (!o.has("type") || !"chat".equals(o.get("type").getAsString())) throw new Err(400, "Unknown frame");
            User me = users.get(uid);
            if (me.status == 1) throw new Err(403, "INVALID_TOKEN");
            me.lastActive = now();
            int to;
            try {
                to = Integer.parseInt(o.get("to_id").getAsString().trim());
            } catch (Exception e) {
                throw new Err(400, "No such user");
            }
            User u = users.get(to);
            if (u == null || u == me) throw new Err(400, "No such user");
            if (blockedEither(me.id, u.id)) throw new Err(403, "You can't write to this user");
            if (u.status == 1) throw new Err(403, "This account is disabled");
            String text = o.has("text") && !o.get("text").isJsonNull() ? o.get("text").getAsString() : "";
            if (text.trim().isEmpty()) throw new Err(400, "The message is empty");
            Conv c = convBetween(me.id, u.id);
            if (c == null) {
                c = new Conv();
                c.id = ++seq;
                c.a = me.id;
                c.b = u.id;
                convs.add(c);
            }
            Msg x = new Msg();
            x.id = ++seq;
            x.conv = c.id;
            x.from = me.id;
            x.to = u.id;
            x.text = text;
            x.at = now();
            msgs.add(x);
            outbox.add(new Object[]{u.id, m("type", "message", "from_id", me.id, "message_id", x.id, "time", x.at / 1000, "content", text)});
            push(me, u, "message", me.nickname + " sent you a message");
            return StubServer.GSON.toJson(m("type", "ack", "id", x.id, "_id", reqId));
        } catch (Err e) {
            return StubServer.GSON.toJson(m("type", "error", "_id", reqId, "error", e.getMessage()));
        } catch (RuntimeException e) {
            return StubServer.GSON.toJson(m("type", "error", "_id", reqId, "error", "Bad frame"));
        }
    }

    private void push(User from, User to, String type, String text) {
        if (to.pushNote == 1 && !blockedEither(from.id, to.id)) outbox.add(new Object[]{to.id, m("type", "push", "push_type", type, "text", text)});
    }

    /** message_unread_cnt, like_unread_cnt, buzz_cnt of a user. */
    synchronized int[] counts(int uid) {
        int unread = 0, likesNew = 0;
        for (Conv c : convs) {
            if (c.a != uid && c.b != uid) continue;
            for (Msg x : visibleMsgs(c, uid)) if (x.to == uid && !x.read) unread++;
        }
        for (Like k : likes) if (k.to == uid && !k.viewed && !k.hiddenByTo) likesNew++;
        int buzzNew = 0;
        for (Object[] b : buzzItems(users.get(uid))) if ((Long) b[0] > users.get(uid).buzzSeen && (Integer) b[1] != uid) buzzNew++;
        return new int[]{unread, likesNew, buzzNew};
    }

    // ---------------------------------------------------------------- moments, comments, buzz

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    private Map<String, Object> momentJson(Moment x) {
        List<Object> ph = new ArrayList<>();
        for (int id : x.photos) ph.add(photoUrl(id));
        return m("moment_id", x.id, "text", html(x.text), "created_at", x.at / 1000, "photos", ph);
    }

    private Object postMoment(User me, Map<String, String> p) {
        String text = s(p, "moment").trim();
        List<Integer> ph = newPhotos(me, p, 3);
        if (text.isEmpty() && ph.isEmpty()) throw new Err(400, "The moment is empty");
        Moment x = new Moment();
        x.id = ++seq;
        x.user = me.id;
        x.text = text;
        x.at = now();
        x.photos.addAll(ph);
        moments.add(x);
        return VOID;
    }

    private Map<String, Object> commentJson(Comment c, User v) {
        return m("id", c.id, "user", userJson(users.get(c.from), v), "homepage_id", c.homepage,
                "created_at", c.at / 1000, "comment", c.text);
    }

    private Object postComment(User me, Map<String, String> p) {
        String text = s(p, "comment").trim();
        if (text.isEmpty() || text.length() > 200) throw new Err(400, "A comment needs 1 to 200 characters");
        User owner = user(i(p, "homepage_id"));
        Comment c = new Comment();
        c.id = ++seq;
        c.from = me.id;
        c.homepage = owner.id;
        c.text = text;
        c.at = now();
        comments.add(c);
        if (owner != me) push(me, owner, "homepage_comment", me.nickname + " commented on your page");
        return VOID;
    }

    /** min_comment_id > 0: only comments newer than it. */
    private Object commentList(User me, Map<String, String> p) {
        User owner = user(i(p, "homepage_id"));
        List<Object> l = new ArrayList<>();
        for (Comment c : newestFirst(comments))
            if (c.homepage == owner.id && c.id > i(p, "min_comment_id")) l.add(commentJson(c, me));
        return m("total", l.size(), "comments", page(l, p));
    }

    /** Buzz of a user, newest first: {at, from id, type, text, moment}. */
    private List<Object[]> buzzItems(User me) {
        List<Object[]> l = new ArrayList<>();
        for (Like k : likes) if (k.to == me.id) l.add(new Object[]{k.at, k.from, "like", "liked you", null});
        Map<Integer, Msg> lastFrom = new LinkedHashMap<>();
        for (Msg x : msgs) if (x.to == me.id) lastFrom.put(x.from, x);
        for (Msg x : lastFrom.values()) l.add(new Object[]{x.at, x.from, "message", "sent you a message", null});
        for (Comment c : comments) if (c.homepage == me.id && c.from != me.id) l.add(new Object[]{c.at, c.from, "comment", html(c.text), null});
        for (Moment x : moments) l.add(new Object[]{x.at, x.user, "moment", html(x.text), x});
        List<Object[]> r = new ArrayList<>();
        for (Object[] b : l) {
            User from = users.get((Integer) b[1]);
            if (from == me || !blockedEither(me.id, from.id)) r.add(b);
        }
        Collections.sort(r, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return Long.compare((Long) b[0], (Long) a[0]);
            }
        });
        return r;
    }

    private Object buzz(User me, Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (Object[] b : buzzItems(me)) {
            User from = users.get((Integer) b[1]);
            Moment x = (Moment) b[4];
            List<Object> ph = null;
            if (x != null) {
                ph = new ArrayList<>();
                for (int id : x.photos) ph.add(photoUrl(id));
            }
            rows.add(m("type", b[2], "from", m("user_id", from.id, "nickname", from.nickname, "photo_url", mainPhoto(from),
                    "gender", from.gender, "is_vip", from.isVip, "status", from.status, "review_status", from.reviewStatus,
                    "is_mutual_like", liked(me.id, from.id) && liked(from.id, me.id) ? 1 : 0,
                    "is_other_side_sent", sent(from.id, me.id) ? 1 : 0,
                    "is_blocked", blocks.contains(pair(me.id, from.id)) ? 1 : 0),
                    "text", b[3], "photos", ph, "moment_id", x == null ? 0 : x.id, "created_at", (Long) b[0] / 1000,
                    "is_new", (Long) b[0] > me.buzzSeen && from != me ? 1 : 0));
        }
        if (Math.max(1, i(p, "page")) == 1) me.buzzSeen = now();
        return m("total", rows.size(), "page", Math.max(1, i(p, "page")), "per_page", perPage(p), "buzz", page(rows, p));
    }

    // ---------------------------------------------------------------- VIP orders

    private Object order(User me, String productId) {
        for (String[] x : PRODUCTS) {
            if (!x[0].equals(productId)) continue;
            Order o = new Order();
            o.trx = "TRX" + (++seq) + newToken().substring(0, 8);
            o.user = me.id;
            o.product = x[0];
            o.amount = x[1];
            orders.put(o.trx, o);
            return m("buy_status", o.status, "trx_id", o.trx, "amount", o.amount);
        }
        throw new Err(400, "Unknown product");
    }

    private Object verifyPurchase(User me, String data, String signature, String trx) {
        if (playKey == null) throw new Err(403, "The purchase can't be verified");
        Order o;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(playKey);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.getMimeDecoder().decode(signature))) throw new Err(403, "The purchase is not genuine");
            JsonObject pd = JsonParser.parseString(data).getAsJsonObject();
            o = orders.get(pd.get("orderId").getAsString());
            if (o == null || o.user != me.id || !o.open || !o.product.equals(pd.get("productId").getAsString())
                    || (!trx.isEmpty() && !trx.equals(o.trx)))
                throw new Err(403, "The purchase doesn't match an open order");
        } catch (Err e) {
            throw e;
        } catch (Exception e) {
            throw new Err(403, "The purchase is not genuine");
        }
        o.open = false;
        o.status = "1";
        me.isVip = 1;
        me.vipStart = now() / 1000;
        return VOID;
    }
}
