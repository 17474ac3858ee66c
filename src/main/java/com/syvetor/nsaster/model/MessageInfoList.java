/*
 * Total count together with a list of conversation rows.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class MessageInfoList {
    public int total;
    public List<MessageInfo> list;
}
