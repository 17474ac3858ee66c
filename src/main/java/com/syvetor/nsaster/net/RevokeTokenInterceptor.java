/*
 * Checks each response body for an expired or invalid session before the caller sees it. On JSON
 * status 401 it fetches a new token synchronously, saves it, rewrites the token in the original
 * request and returns the response of one retry. On data.error INVALID_TOKEN it broadcasts a
 * user-block action and passes the response on. The body is read from a buffered copy, so later
 * parsing still gets all of it.
 */
package com.syvetor.nsaster.net;

import android.content.Intent;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.model.TokenInfo;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.utils.VLog;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

public class RevokeTokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        Response response = chain.proceed(request);
        VLog.v("url: %s, response code: %d", request.url(), response.code());
        // 0 means no action, 1 a JSON status 401 and 2 an INVALID_TOKEN error, as checkToken
        // decides.
        int tokenState = checkToken(response);
        if (tokenState == 1) {
            VLog.i("token expired, try revoke token...");
            // Blocks this call until the refresh returns; on null the original 401 response is
            // returned unchanged.
            TokenInfo tokenInfo = ApiClient.revokeToken();
            VLog.i("revoke token %s", tokenInfo != null ? "succeeded" : "failed");
            if (tokenInfo != null) {
                MarketUtils.saveTokenInfo(tokenInfo);
                Request newRequest;
                String method = request.method();
                if("POST".equals(method)){
                    // A form gets the new token in its fields; any other POST body is sent again
                    // as it was.
                    RequestBody conRequestBody = request.body() instanceof FormBody
                            ? processFormDataRequestBody(request.body(), tokenInfo.token) : request.body();
                    newRequest = request.newBuilder().post(conRequestBody).build();
                }else{
                    // Non-POST requests carry the token in the URL: each token parameter is
                    // removed and one new one appended, so v1/user?token=old&include_comments=1
                    // becomes v1/user?include_comments=1&token=new.
                    HttpUrl httpUrl = request.url();
                    HttpUrl.Builder ubuilder = httpUrl.newBuilder();
                    ubuilder.removeAllQueryParameters("token")
                            .addQueryParameter("token", tokenInfo.token);
                    newRequest = request.newBuilder().url(ubuilder.build()) .build();
                }
                // Only one retry: this response is not checked again, so a second 401 reaches the
                // caller.
                response = chain.proceed(newRequest);
            }
        }else if(tokenState == 2){
            // token 无效，广播用户被封禁
            Intent intent = new Intent();
            // Receivers must register for this action; the response is still returned as it came.
            intent.setAction("com.syvetor.nsaster.userblock");
            NSAApplication.getGlobalContext().sendBroadcast(intent);
        }

        return response;
    }

    /**
     * Decides from the JSON status field, not the HTTP code.
     */
    private int checkToken(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            return 0;
        }

        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();

        Charset charset = Charset.forName("UTF-8");
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(charset);
        }

        // clone() reads a copy, leaving the buffered bytes in place for the converter that parses
        // the body later.
        String bodyString = buffer.clone().readString(charset);

        try {
            JSONObject jsonObject = new JSONObject(bodyString);
            if(jsonObject.getInt("status") == 401){
                return 1;
            }else{
                // INVALID_TOKEN is looked for in data.error, not in a top-level error.
                final JSONObject data = AndroidUtils.getJsonObject(jsonObject, "data");
                String error = AndroidUtils.getJsonString(data, "error", "");
                if (error.equals("INVALID_TOKEN")) {
                    return 2;
                }
                return 0;
            }
        } catch (JSONException e) {
            VLog.w("error parse bodyString to json, %s", bodyString);
            // A body that is not JSON with an int status, an empty one included, becomes an
            // IOException, which reaches BaseCallback as a network error.
            throw new IOException(e);
        }
    }

    /**
     * Keeps field order and replaces every token value, so token=old&moment=hi becomes
     * token=new&moment=hi; a form without a token field gets none added.
     */
    private RequestBody processFormDataRequestBody(RequestBody oldBody,
                                                   String token) {
        FormBody.Builder builder = new FormBody.Builder();
        // Any other body would yield an empty form, so only a FormBody should be passed, as
        // intercept does.
        if (oldBody instanceof FormBody) {
            FormBody formBody = (FormBody) oldBody;
            for (int i = 0; i < formBody.size(); i++) {
                String key = formBody.name(i);
                String value = formBody.value(i);
                if ("token".equals(key)) {
                    builder.add(key, token);
                } else {
                    builder.add(key, value);
                }
            }
        }
        return builder.build();
    }
}
