/*
 * Edit screen for the user's self-description (bio), filled in from the "bio" value in sp. Save
 * trims the text and rejects an empty result with a toast; otherwise it sends the bio with the
 * token to the server. On success the bio is stored in sp, a refresh broadcast is sent and the
 * screen closes. On failure the loading dialog is stopped and BaseCallback's default failure
 * handling runs, leaving the screen open. Back and the left button close without saving.
 */
package com.syvetor.nsaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateDes extends ActivityBase {
    private EditText et_content;
    private String bio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_updatedes);
        LinearLayout ll= (LinearLayout) this.findViewById(R.id.layout);
        SetContentLayout(ll);
        showTopLayout(true);
        showTitleOrImage(1);
        setTopTitle(getResources().getString(R.string.about_me));
        SetIsShowLeftButton(true);
        SetIsShowLeftTextview(true);
        SetLeftButtonBG(R.mipmap.btn_back);
        SetLeftTextviewStr(getResources().getString(R.string.back));
        SetIsShowRightTextview(true);
        SetRightTextviewStr(getResources().getString(R.string.save));
        super.onCreate(savedInstanceState);
        initView();
        setView();
    }

    private void initView() {
        et_content = (EditText) findViewById(R.id.et_content);
    }

    private void setView() {
        et_content.setText(sp.getString("bio",""));
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes at once and returns true, so the key is consumed and nothing is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void TopRightButtonClick() {
        // Spaces around the text are removed first, so input made only of spaces counts as empty.
        bio = et_content.getEditableText().toString().trim();
        // An empty bio never reaches the server; the user sees a tip and stays on the screen.
        if (bio.equals("")){
            Toast.makeText(this,getResources().getString(R.string.reg_bio_empty_tip),Toast.LENGTH_SHORT).show();
        }else {
            UpdateUserDes();
        }
    }

    private void UpdateUserDes() {
        // The dialog is optional; each show and stop is guarded against null.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().updateUserBio(token,bio).enqueue(new BaseCallback<Void>(){
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // The new bio is stored only once the server reports success, keeping the local
                // copy matched to the server.
                editor = sp.edit();
                editor.putString("bio",bio);
                editor.apply();
                Intent intent = new Intent();
                // Screens listening for this action can refresh the profile they show.
                intent.setAction("com.syvetor.nsaster.refreshuserinfo");
                sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // Base failure handling runs after the dialog stops, and the screen stays open so
                // the user can retry.
                super.onFail(call, t, response);
            }
        });
    }
}
