/*
 * Holds the server's reply envelope: a numeric status, a result text and either data or an error
 * message.
 */
package com.syvetor.nsaster.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Result<T> {

    public final int status;
    public final String result;

    @Nullable
    public final T data;
    @Nullable
    public final String error;

    /**
     * Each constructor sets exactly one of data and error and leaves the other null.
     */
    public Result(int status, String result, @NonNull T data) {
        this.status = status;
        this.result = result;
        this.data = data;
        this.error = null;
    }

    public Result(int status, String result, @NonNull String error) {
        this.status = status;
        this.result = result;
        this.data = null;
        this.error = error;
    }

    public boolean isSuccessful() {
        // Only status 200 counts; the result text and the HTTP code are not checked.
        return status == 200;
    }


}
