/*
 * Total count plus a list of MomentInfo posts.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class MomentInfoList {
    public int total;

    public List<MomentInfo> moments;
}
