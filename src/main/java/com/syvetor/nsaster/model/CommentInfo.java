/*
 * One comment with its id, author UserInfo, homepage_id, creation time and text.
 */
package com.syvetor.nsaster.model;

public class CommentInfo {

    public int id;
    public UserInfo user;
    public int homepage_id;

    public long created_at;

    public String comment;
}
