package com.syvetor.nsaster.websocket;

/**
 * Answer to one WsManagerNew.sendReq, delivered on the main thread after sendReq has returned.
 * onSuccess gets the ack frame's text; onFail gets "error" (timeout, socket down) or the server's
 * refusal message.
 */
public interface ICallback {
    void onSuccess(Object o);

    void onFail(WsSendInfo sendInfo, String msg);
}
