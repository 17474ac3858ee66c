/*
 * Messages of one conversation, marked by conv_id, with a total count.
 */
package com.syvetor.nsaster.model;

import java.util.List;

public class MessageInfoSubList {
    public int total;
    public int conv_id;
    public List<MessageInfoSub> list;
}
