/*
 * One conversation row: a conversation id, the other user, an unread count and the last message as
 * a MessageInfoSub. FromUser has the same fields as BuzzInfo.FromUser plus birth, but it is a
 * separate class, so the two cannot be used in place of each other.
 */
package com.syvetor.nsaster.model;

public class MessageInfo {

    public int conv_id;
    public FromUser with;
    public int unread_cnt;

    public MessageInfoSub last_message;


    public static class FromUser {
        public int user_id;
        public String photo_url;
        public int status;
        public int review_status;
        public int gender;
        public int is_vip;
        public int is_other_side_sent;
        public int is_mutual_like;
        public int is_blocked;
        public String birth;
        public String nickname;
    }

}
