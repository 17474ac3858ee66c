/*
 * Order result with buy status, transaction id and amount, all kept as strings.
 */
package com.syvetor.nsaster.model;

public class OrderInfo {

    public String buy_status;
    public String trx_id;
    public String amount;
}
