/*
 * Wraps purchasable items in a single list named vips.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class PurchaseInfoList {
    public List<PurchaseInfo> vips;
}
