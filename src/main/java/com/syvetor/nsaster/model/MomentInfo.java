/*
 * A moment post: its id, text, creation time and photo strings.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class MomentInfo {

    public int moment_id;

    public String text;

    public long created_at;

    public List<String> photos;
}
