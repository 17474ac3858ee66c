/*
 * Static gateway to the HTTP API. init builds one Retrofit service over OkHttp with 10-second
 * connect and read timeouts, AddHeaderInterceptor, RevokeTokenInterceptor and the
 * NsaConvertFactory converter. init must run before any other method, because all of them use the
 * shared sApiService. loginUser wraps the typed login call, saves the returned user on success and
 * reshapes the result into Result<Void> for callers. revokeToken makes a blocking call with the
 * stored token and secret and saves the new token info.
 */
package com.syvetor.nsaster.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.TokenInfo;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.utils.MarketUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ApiClient {

    private static final String API_BASE_URL = "https://api.service.example/";

    /**
     * Null until init runs, so calling any request method earlier throws NullPointerException.
     */
    private static ApiService sApiService;

    public static void init() {

        // OkHttp runs interceptors in the order they are added, so the headers are already set
        // when RevokeTokenInterceptor sees the request.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
            .connectTimeout(10L, TimeUnit.SECONDS)
            .readTimeout(10L, TimeUnit.SECONDS)
            // Add biz header to interceptor.
            .addInterceptor(new AddHeaderInterceptor())
            // Add interceptors for revoking access token
            .addInterceptor(new RevokeTokenInterceptor());


        // When the system property nsaster.api is set, it replaces the built-in base URL.
        Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("nsaster.api", API_BASE_URL))
            .client(httpClientBuilder.build())
            .addConverterFactory(NsaConvertFactory.create())
            // Callbacks on the main thread as on a device (Retrofit takes only Dalvik for Android).
            .callbackExecutor(new Executor() {
                // A single Handler on the main looper serves every callback posted through this
                // executor, so callbacks may touch views directly.
                private final Handler handler = new Handler(Looper.getMainLooper());

                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            })
            .build();

        sApiService = retrofit.create(ApiService.class);
    }

    /**
     * List countries.
     * @param callback Get call back.
     */
    public static void listCountries(Callback<Result<List<Country>>> callback){
        // The call is enqueued asynchronously, and the callback runs later on the main thread
        // through the executor set in init.
        Call<Result<List<Country>>> call = sApiService.listCountries();
        call.enqueue(callback);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void loginUser(String email, String password, final Callback<Result<Void>> callback){
        // The password goes through MarketUtils.encrypt, and the current time in milliseconds is
        // sent as a string.
        sApiService.loginUser(email, MarketUtils.encrypt(password), String.valueOf(System.currentTimeMillis()), 1, 1).enqueue(new Callback<Result<UserInfo>>() {
            @Override
            public void onResponse(Call<Result<UserInfo>> call, Response<Result<UserInfo>> response) {
                Result<UserInfo> body = response.body();
                // User data is saved only when the HTTP call succeeded and the body's own Result
                // also reports success.
                if (response.isSuccessful() && body != null && body.isSuccessful()) {
                    MarketUtils.SaveUserInfo_Login(NSAApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE), body.data);
                    MarketUtils.SaveUserCommentAndMoment(body.data.comments, body.data.moments);
                }
                // The body is reshaped: a null body stays null, a successful Result keeps its
                // status and result but drops the data, and a failed one keeps its error. For
                // example, a 200 response whose Result is unsuccessful reaches the caller as a
                // successful Response that holds that error.
                Result<Void> result = body == null ? null : body.isSuccessful() ? new Result<Void>(body.status, body.result, (Void) null) : new Result<Void>(body.status, body.result, body.error);
                // The raw cast passes the original call through even though its type differs from
                // the caller's. A non-2xx response is rebuilt as an error Response from the same
                // error body and raw response, so the caller sees the unchanged HTTP code.
                callback.onResponse((Call) call, response.isSuccessful() ? Response.success(result, response.raw()) : Response.<Result<Void>>error(response.errorBody(), response.raw()));
            }

            @Override
            public void onFailure(Call<Result<UserInfo>> call, Throwable t) {
                // Transport failures are passed straight on with the same throwable.
                callback.onFailure((Call) call, t);
            }
        });
    }

    /**
     * Core method(revoke token)
     * @return token info.
     *
     * @throws IOException Exception like no connection, etc.
     */
    @Nullable
    public static TokenInfo revokeToken() throws IOException {
        // This method runs synchronously through execute, so it must not be called on the main
        // thread. The token and secret come from the "setting" preferences, and a missing one is
        // sent as an empty string.
        SharedPreferences sp = NSAApplication.getGlobalContext().getSharedPreferences("setting",
            Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        String secret = sp.getString("secret", "");
        Call<Result<TokenInfo>> call = sApiService.revokeToken(token, secret);
        // An IOException from execute reaches the caller. A null body, which Retrofit gives for
        // any HTTP error, or an unsuccessful Result returns null without saving anything.
        Result<TokenInfo> result = call.execute().body();
        if (result != null && result.isSuccessful()) {
            // save token info.
            MarketUtils.saveTokenInfo(result.data);
            return result.data;
        }else
            return null;
    }

    /**
     * Exposes the shared service for endpoints that have no wrapper here, and returns null before
     * init.
     */
    public static ApiService getApiService(){
        return sApiService;
    }
}
