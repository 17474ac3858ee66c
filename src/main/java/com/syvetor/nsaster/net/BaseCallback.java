/*
 * Turns Retrofit's two callbacks into one success path and one failure path for calls whose body
 * is a Result. Both entry points are final, so the test of HTTP success plus Result status cannot
 * be changed by subclasses, which implement onSuccess and may extend onFail.
 */
package com.syvetor.nsaster.net;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.syvetor.nsaster.NSAApplication;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityLogOrReg;
import com.syvetor.nsaster.utils.MarketUtils;
import com.syvetor.nsaster.utils.VLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseCallback<T> implements Callback<Result<T>> {

    @Override
    public final void onResponse(Call<Result<T>> call,
                                 Response<Result<T>> response) {

        if (response.isSuccessful()) {
            Result<T> result = response.body();
            // A 2xx code is not enough: the body must exist and carry status 200, so HTTP 200 with
            // JSON status 500 goes to onFail.
            if (result == null || !result.isSuccessful()) {
                onFail(call, null, response);
                return;
            }
            // For Result<Void> data is always null, so onSuccess must accept null.
            onSuccess(call, result.data);
        } else {
            onFail(call, null, response);
        }
    }

    @Override
    public final void onFailure(Call<Result<T>> call, Throwable t) {
        // Network errors and an IOException thrown by an interceptor arrive here, with no
        // response.
        onFail(call, t, null);
    }

    /**
     * must invoke super
     */
    protected void onFail(Call<Result<T>> call, @Nullable Throwable t,
                          @Nullable Response<Result<T>> response) {
        VLog.w("onFail, t: %s, response: %s", t, response);
        Context context = NSAApplication.getInstance().getApplicationContext();
        if(t == null && response != null){
            if(!response.isSuccessful()){
                // HTTP 401 clears the stored user data and opens the login screen; any other
                // non-2xx code is shown as a bare number, such as 500.
                if(response.code() == 401) {
                    MarketUtils.ClearUserInfo(context.getSharedPreferences("setting", Context.MODE_PRIVATE));
                    Intent gotoLogin = new Intent(context,ActivityLogOrReg.class);
                    // context is the application context, and starting an activity from it needs
                    // FLAG_ACTIVITY_NEW_TASK; the screens of the old session are cleared.
                    gotoLogin.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(gotoLogin);
                }else {
                    Toast.makeText(context, String.valueOf(response.code()), Toast.LENGTH_SHORT).show();
                }
            }else{
                final Result<T> result = response.body();
                // A 2xx reply with a non-200 Result shows the server's error text; a 2xx with no
                // body shows nothing.
                if (result != null && !result.isSuccessful()) {
                    Toast.makeText(context, result.error, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called only when both the HTTP code and the Result status are successful.
     */
    protected abstract void onSuccess(Call<Result<T>> call, T data);
}
