/*
 * A total count stored alongside a list of CommentInfo entries.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class CommentInfoList {

    public int total;

    public List<CommentInfo> comments;
}
