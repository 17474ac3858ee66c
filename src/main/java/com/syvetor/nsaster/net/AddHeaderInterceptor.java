/*
 * OkHttp interceptor that rebuilds each outgoing request with four headers before passing it on.
 * It sets a fixed app type, the client version with its dots removed, a device token from the
 * "setting" preferences, and the value of MarketUtils.getTelImei. Because header replaces any
 * existing value of the same name, each header is sent only once.
 */
package com.syvetor.nsaster.net;

import android.content.Context;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.utils.MarketUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request original = chain.request();

        // Example: a version of "1.2.3" is sent as "123", and a missing device_token is sent as an
        // empty string.
        Request request = original.newBuilder()
            .header("X-APP-TYPE", "2")
            .header("X-APP-VERSION", MarketUtils.GetClientVersion(
                NSAApplication.getGlobalContext()).replace(".", ""))
            .header("X-DEVICE-ID",
                NSAApplication.getGlobalContext()
                    .getSharedPreferences("setting", Context.MODE_PRIVATE)
                    .getString("device_token", ""))
            .header("X-APP-DEVICE",
                MarketUtils.getTelImei(NSAApplication.getGlobalContext()))
            .build();
        return chain.proceed(request);
    }
}
