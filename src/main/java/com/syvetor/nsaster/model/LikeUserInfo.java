/*
 * Like counters held as plain ints, including remaining, total and require_vip.
 */
package com.syvetor.nsaster.model;

public class LikeUserInfo {
    public int left_like_num;
    public int total_like_num;
    public int require_vip;
    public int alert_low_like_num;
}
