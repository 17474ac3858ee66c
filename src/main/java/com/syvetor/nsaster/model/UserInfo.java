/*
 * Full user profile, of the type that ApiClient.loginUser receives as the login data. It carries
 * identity, access credentials, profile text, a VIP start and expiry time, photos, like counters,
 * relation flags stored as ints rather than booleans, location and push settings. It also embeds
 * lists of the user's comments and moments. The nested classes group the plus profile, the lookfor
 * preferences, the access token data and the push switches.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class UserInfo {
    public int user_id;
    public String email;

    public AccessEntity access;

    public String birth;
    public String nickname;
    public String photo_url;

    public Plus plus;
    public Lookfor lookfor;

    public int sexuality;
    public int relationship;
    public int gender;
    public int status;
    public int review_status;
    public int verified;

    public long vip_start_time;
    public long vip_expire_time;

    public List<PhotoInfo> photos;
    public int main_photo_index;

    public int like_num;
    public int left_like_num;

    public int is_liked;
    public int is_viewed;

    public int is_vip;

    public int is_other_side_sent;

    public int is_mutual_like;

    public int is_bookmarked;
    public int is_blocked;

    public int is_updated;

    public int photo_num;

    public City city;
    public State state;
    public Country country;

    public PushInfo push_switch;

    /**
     * After a successful login, ApiClient.loginUser passes comments and moments to
     * MarketUtils.SaveUserCommentAndMoment.
     */
    public CommentInfoList comments;

    public MomentInfoList moments;

    public static class Plus {
        public String bio;
        public int body_type;
        public int drinking;
        public int height;
        public String date_idea;
        public int like_num;
        public int smoking;
        public int user_id;
    }

    public static class Lookfor {
        public int user_id;
        public int min_age;
        public int max_age;
        public int gender;
        public String dating_type;
    }

    public static class AccessEntity {
        public String token;
        public String secret;
        public int expires;
    }

    public static class PushInfo {
        public int push_notification;
        public int email_notification;
    }


}
