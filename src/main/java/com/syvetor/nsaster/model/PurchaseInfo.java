/*
 * Purchasable item with a string id, an amount and a title.
 */
package com.syvetor.nsaster.model;

public class PurchaseInfo {
    public String id;
    public String amount;
    public String title;
}
