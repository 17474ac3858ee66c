/*
 * Runs the VIP purchase as a chain of asynchronous calls. GetVIPLevel fills layout_products with
 * one tappable row per product, and a tap calls RequestPay to get a server order.
 * PlayBilling.purchase then runs the store flow with that order's trx_id, and VerifyGooglePay
 * sends the purchase data and signature back. GetUserInfo reloads the user, stores it and closes
 * the screen. Each step's onFail stops the shared loading dialog before handing over to
 * BaseCallback.
 */
package com.syvetor.nsaster.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;
import com.syvetor.nsaster.R;
import com.syvetor.nsaster.model.OrderInfo;
import com.syvetor.nsaster.model.PurchaseInfo;
import com.syvetor.nsaster.model.PurchaseInfoList;
import com.syvetor.nsaster.model.UserInfo;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 购买VIP: lists the VIP products; a tap creates an order, runs the Play purchase and, only when
 * it is paid and verified by the server, re-reads the user so the VIP state is stored.
 */
public class ActivityPayVIP extends ActivityBase {

	//index 0-5 对应的VIP功能
	private static final int[] BENEFITS = {R.string.act_vip_benefit_0, R.string.act_vip_benefit_1, R.string.act_vip_benefit_2,
			R.string.act_vip_benefit_3, R.string.act_vip_benefit_4, R.string.act_vip_benefit_5};
	private LinearLayout layout_products;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Used directly as an index into BENEFITS, so callers must pass 0 to 5; a missing extra
		// shows benefit 0.
		int index = getIntent().getIntExtra("index", 0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payvip);
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
		SetContentLayout(layout);
		showTopLayout(true);
		showTitleOrImage(1);
		setTopTitle(getResources().getString(R.string.purchase_vip));
		SetIsShowLeftButton(true);
		SetIsShowLeftTextview(true);
		SetLeftButtonBG(R.mipmap.btn_back);
		SetLeftTextviewStr(getResources().getString(R.string.back));
		super.onCreate(savedInstanceState);

		((TextView) findViewById(R.id.tv_benefit)).setText(BENEFITS[index]);
		layout_products = (LinearLayout) findViewById(R.id.layout_products);
		GetVIPLevel();
	}

	private void GetVIPLevel() {
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().getVIPLevel(token).enqueue(new BaseCallback<PurchaseInfoList>() {
			@Override
			protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				// A null body or list leaves the product area empty; the dialog has already been
				// stopped above.
				if (data == null || data.vips == null)
					return;
				// info is final so each row's click listener keeps its own product id.
				for (final PurchaseInfo info : data.vips) {
					TextView tv = new TextView(ActivityPayVIP.this);
					tv.setText(info.title + "    " + info.amount);
					tv.setTextSize(17);
					tv.setTextColor(0xFF000000);
					tv.setBackgroundColor(0xFFEEEEEE);
					int pad = MarketUtils.dip2px(ActivityPayVIP.this, 15);
					tv.setPadding(pad, pad, pad, pad);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Rows fill the width and are spaced by a bottom margin only, so the last row
					// also carries one.
					params.setMargins(0, 0, 0, MarketUtils.dip2px(ActivityPayVIP.this, 10));
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RequestPay(info.id);
						}
					});
					layout_products.addView(tv, params);
				}
			}

			@Override
			protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	//下单后调起Google Play支付
	private void RequestPay(final String product_id) {
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().requestPay(token, product_id).enqueue(new BaseCallback<OrderInfo>() {
			@Override
			protected void onSuccess(Call<Result<OrderInfo>> call, final OrderInfo data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				// The dialog is stopped before the store UI opens. The same trx_id is passed again
				// to VerifyGooglePay, which ties the verification to this order.
				PlayBilling.purchase(ActivityPayVIP.this, product_id, data.trx_id, new PlayBilling.PurchaseListener() {
					@Override
					public void onPurchaseResult(boolean paid, String purchaseData, String signature) {
						// Only a paid result goes on. Any other result just shows the
						// act_pay_unpaid toast, and the screen stays open so another product can
						// be tapped.
						if (paid) {
							VerifyGooglePay(purchaseData, signature, data.trx_id);
						} else {
							Toast.makeText(ActivityPayVIP.this, getResources().getString(R.string.act_pay_unpaid), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}

			@Override
			protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	private void VerifyGooglePay(String purchase_data, String signature, String trx_id) {
		if (dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().VerifyGooglePay(token, purchase_data, signature, trx_id).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				// The loading dialog is left showing here on purpose; it stays up through
				// GetUserInfo, whose callbacks stop it.
				GetUserInfo();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	//重新获取用户信息, 保存VIP状态
	private void GetUserInfo() {
		// Called only after verification succeeds, while the dialog from VerifyGooglePay is still
		// showing, which is why it is not shown again here.
		ApiClient.getApiService().getUserInfo(token, 1, 1).enqueue(new BaseCallback<UserInfo>() {
			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				// The reloaded user is written to sp before finish, so the VIP state is stored by
				// the time the screen closes.
				MarketUtils.SaveUserInfo(sp, data);
				// The application context keeps the toast valid after finish() ends this activity
				// on the next line.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
				if (dialog_loading != null)
					dialog_loading.DialogStop();
				super.onFail(call, t, response);
			}
		});
	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}
}
