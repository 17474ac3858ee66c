/*
 * Paged list of BuzzInfo with a total count, page number and per_page size.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class BuzzInfoList {
    public int total;
    public int page;
    public int per_page;
    public List<BuzzInfo> buzz;
}
