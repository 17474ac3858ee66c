/*
 * Answers every request with a fixed HTTP 200 JSON reply whose status is 200 and whose data is an
 * empty array, without calling chain.proceed, so nothing goes over the network.
 */
package com.syvetor.nsaster.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OfflineMockInterceptor implements Interceptor {

    private static final MediaType MEDIA_JSON= MediaType.parse("application/json");

    @Override
    public Response intercept(Chain chain) throws IOException {

        // 构造一个固定的 JSON 返回值，不访问网络
        return new Response.Builder()
                        .message("{\"status\":200,\"result\":\"success\",\"data\":[]}")
                        .body(ResponseBody.create(MEDIA_JSON, "{\"status\":200,\"result\":\"success\",\"data\":[]}"))
                        .request(chain.request())
                        .protocol(Protocol.HTTP_1_1)
                        .code(200).addHeader("content-type","application/json")
                        .build();
    }
}
