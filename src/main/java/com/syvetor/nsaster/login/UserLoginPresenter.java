/*
 * Checks the login input, then calls ApiClient.loginUser and maps the outcome onto the view. A
 * blank email or password shows a resource error with no network call. Success hides loading and
 * opens the main screen, and a failure hides loading before showing an error. The only state kept
 * is the view reference.
 */
package com.syvetor.nsaster.login;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;

import retrofit2.Call;
import retrofit2.Response;

public class UserLoginPresenter implements UserLoginContract.Presenter {

    private final UserLoginContract.View mUserLoginView;

    public UserLoginPresenter(UserLoginContract.View loginView){
        mUserLoginView = loginView;
    }


    @Override
    public void loginUser(String email, String password) {

        // Email is checked first, so when both fields are empty only the email error shows.
        if (TextUtils.isEmpty(email)) {
            mUserLoginView.showError(R.string.error_email_empty);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            mUserLoginView.showError(R.string.error_password_empty);
            return;
        }

        mUserLoginView.showLoading();

        ApiClient.loginUser(email, password, new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                mUserLoginView.hideLoading();
                mUserLoginView.finishCurrentAndStartMainActivity();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {

                mUserLoginView.hideLoading();

                // A null throwable together with a response means the server answered. A non-2xx
                // code shows "error: " plus the code, e.g. "error: 500", and a 2xx body whose
                // Result reports failure shows its error text. Every other case, including a
                // thrown exception, shows the network error resource.
                if (t == null && response != null) {

                    if (!response.isSuccessful()) {
                        mUserLoginView.showError("error: " + response.code());
                    } else {
                        Result<Void> resultBody = response.body();
                        if (resultBody != null && !resultBody.isSuccessful()) {
                            mUserLoginView.showError("error: " + resultBody.error);
                        }
                    }
                } else {
                    mUserLoginView.showError(R.string.network_error);
                }
            }
        });
    }

    /**
     * Left empty, so the start call the activity makes on every resume triggers no loading.
     */
    @Override
    public void start() {

    }
}
