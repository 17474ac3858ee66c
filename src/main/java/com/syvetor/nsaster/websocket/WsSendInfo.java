package com.syvetor.nsaster.websocket;

/**
 * One chat frame as Gson writes it; reqId ties the server's ack or error to the request.
 */
public class WsSendInfo {
    public String type;
    public String to_id;
    public String text;
    public int reqCount;
    public long reqId;
}
