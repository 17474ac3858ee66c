/*
 * Paged user list with a total count, page number and per_page size.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class UserInfoList {
    public int total;
    public int page;
    public int per_page;
    public List<UserInfo> users;
}
