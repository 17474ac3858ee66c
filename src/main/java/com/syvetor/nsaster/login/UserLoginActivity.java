/*
 * Login screen that reads an email and a password from two bound text fields and passes them to a
 * UserLoginPresenter that it creates itself. The presenter answers through the View methods: it
 * shows errors as short toasts, shows or hides an indeterminate progress dialog, or opens
 * ActivityMain and closes this screen. ButterKnife.bind must run after setContentView so that the
 * bound fields exist. The presenter and the dialog are both created in onCreate, before onResume
 * calls mPresenter.start().
 */
package com.syvetor.nsaster.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityMain;

public class UserLoginActivity extends Activity implements UserLoginContract.View {


    @BindView(R.id.et_email) EditText mEtEmail;
    @BindView(R.id.et_password) EditText mEtPassword;

    private UserLoginContract.Presenter mPresenter;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        ButterKnife.bind(this);

        // The presenter keeps this activity as its view, and setPresenter stores the presenter so
        // the click handler and onResume can reach it.
        setPresenter(new UserLoginPresenter(this));

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getString(R.string.message_login_in_progress));
    }

    @OnClick(R.id.btn_login)
    public void onBtnLoginClicked(Button btnLogin) {
        // Both fields are read as raw strings with no trimming, and the empty checks happen in the
        // presenter.
        String email = mEtEmail.getText().toString();
        String password = mEtPassword.getText().toString();
        mPresenter.loginUser(email, password);
    }


    @Override
    public void showError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(@StringRes int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishCurrentAndStartMainActivity() {
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    @Override
    public void showLoading() {
        // This guard stops a second login click from calling show on a dialog that is already
        // visible.
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    @Override
    public void hideLoading() {
        // Dismissing is skipped while the activity is finishing, because the network callback that
        // calls this can arrive late.
        if (!isFinishing() && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPresenter.start();
    }

    @Override
    public void setPresenter(UserLoginContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
