/*
 * Data holder for one buzz entry: its type, the sending user, photo strings, a moment id, text, a
 * creation time as a long and an is_new int. FromUser nests that user's id, nickname, photo_url
 * and status and relation values, all kept as ints.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class BuzzInfo {

    public String type;
    public FromUser from;
    public List<String> photos;

    public int moment_id;

    public String text;

    public long created_at;

    public int is_new;

    public static class FromUser {
        public int user_id;
        public int status;
        public int review_status;
        public int gender;
        public int is_vip;
        public int is_other_side_sent;
        public int is_mutual_like;
        public int is_blocked;
        public String photo_url;
        public String nickname;
    }
}
