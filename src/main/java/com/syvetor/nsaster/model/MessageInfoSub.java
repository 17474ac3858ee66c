/*
 * One chat message with sender, recipient and user ids, text, type, state, reqId, both time forms
 * and a show_time flag that starts false.
 */
package com.syvetor.nsaster.model;

public class MessageInfoSub {
    public int id;
    public int from_id;
    public int to_id;
    public String message;
    public int type;
    public int state;

    public int user_id;

    public long reqId;

    public String addtime;

    public long time;
    public boolean show_time = false;
}
