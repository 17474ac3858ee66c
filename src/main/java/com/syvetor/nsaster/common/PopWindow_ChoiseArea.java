/*
 * Drives a three-level location picker inside a PopupWindow. The country row opens a list from
 * MarketUtils, and each country or state picked there fetches the next level (states, then cities)
 * through ApiClient, then attaches a fresh AreaAdapter to the one shared ListView. The field
 * choisrType records which level the list shows, and AreaAdapter reads it on every call, so it
 * must be set before an adapter is attached. Picks live in choiseCountry, choiseState and
 * choiseCity, and the temp id strings detect a changed pick so the levels below can be cleared.
 * Save checks the chain and broadcasts a new LocationInfo.
 */
package com.syvetor.nsaster.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.model.City;
import com.syvetor.nsaster.model.Country;
import com.syvetor.nsaster.model.LocationInfo;
import com.syvetor.nsaster.model.State;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.utils.MarketUtils;

import java.util.List;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Popup for picking a country, then a state, then a city. Save sends the result as a broadcast
 * with action "com.syvetor.nsaster.choiselocation" and the Serializable extra "locationInfo".
 */
public class PopWindow_ChoiseArea {

	private PopupWindow popupWindow;
	private LinearLayout layout;
	private RelativeLayout layout_country;
	private TextView tv_country;
	private RelativeLayout layout_state;
	private TextView tv_state;
	private RelativeLayout layout_city;
	private TextView tv_city;
	private ListView listview_data;
	private Context mContext;
	private int ScreenWidth;
	private int ScreenHeight;
	/**
	 * Loaded on the first tap of the country row and reused afterwards; it is fetched again only
	 * while it is null or empty.
	 */
	private Vector<Country> countryVec;
	/**
	 * States of the chosen country, set to null when a different country is picked so the next
	 * state tap fetches again. Save also reads it: when type is 0, a non-empty list means a state
	 * must be chosen.
	 */
	private List<State> stateVec;
	/**
	 * Cities of the chosen state, cleared when a different state or country is picked. When type
	 * is 0, Save requires a city whenever this list holds entries.
	 */
	private List<City> cityVec;
	/**
	 * Current picks for each level; null means nothing is chosen yet at that level.
	 */
	private Country choiseCountry;
	private State choiseState;
	private City choiseCity;
	/**
	 * 0, the default kept by the first constructor, makes Save demand a state and a city whenever
	 * their lists are loaded and non-empty. 1 skips that demand and gates city picks on the is_vip
	 * preference. The value is also passed to MarketUtils.GetCountryDatas.
	 */
	private int type = 0;
	/**
	 * Level shown by the shared list: 0 none yet, 1 countries, 2 states, 3 cities. AreaAdapter
	 * reads it live, so changing it without attaching a new adapter changes what the existing rows
	 * mean.
	 */
	private int choisrType = 0;
	private LocationInfo locationInfo;
	protected Dialog_Loading.Builder dialog_loading;
	protected SharedPreferences sp;
	/**
	 * Ids of the last picks, compared with a new pick to decide whether lower levels must be
	 * cleared. They start empty and take the preset ids when locationInfo supplies them.
	 */
	private String tempCountryId = "";
	private String tempStateId = "";
	private String tempCityId = "";

	@SuppressWarnings("deprecation")
	public PopWindow_ChoiseArea(Context context, LocationInfo locationInfo,
                                int screenWidth, int screenHeight) {
		// Leaves type at 0. initPopupWindows runs last because it reads locationInfo and the
		// screen size stored just above.
		mContext = context;
		this.locationInfo = locationInfo;
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = screenHeight;
		// The "setting" preferences are read only for is_vip when a city row is tapped in type 1.
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		dialog_loading = new Dialog_Loading.Builder(context);
		dialog_loading.setCannel(false);
		initPopupWindows();
	}

	@SuppressWarnings("deprecation")
	public PopWindow_ChoiseArea(Context context, LocationInfo locationInfo,
                                int screenWidth, int screenHeight, int type) {
		// Same setup as the other constructor, but stores the caller's type before the listeners
		// that read it are built.
		mContext = context;
		this.locationInfo = locationInfo;
		this.ScreenWidth = screenWidth;
		this.ScreenHeight = screenHeight;
		this.type = type;
		sp = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		dialog_loading = new Dialog_Loading.Builder(context);
		dialog_loading.setCannel(false);
		initPopupWindows();
	}

	/**
	 * Builds the popup and restores any preset location. showPopupWindow dims the activity; the
	 * dismiss listener undoes it.
	 */
	@SuppressWarnings("deprecation")
	private void initPopupWindows() {

		// 获取自定义布局文件pop_choisearea.xml的视图
		View popupWindow_view = LayoutInflater.from(mContext).inflate(
				R.layout.pop_choisearea, null);
		// Focusable in touch mode so the root view can receive the back key handled by the
		// listener below.
		popupWindow_view.setFocusable(true);
		popupWindow_view.setFocusableInTouchMode(true);

		layout = (LinearLayout) popupWindow_view.findViewById(R.id.layout);
		TextView tv_cancel = (TextView) popupWindow_view
				.findViewById(R.id.tv_cancel);
		TextView tv_save = (TextView) popupWindow_view
				.findViewById(R.id.tv_save);
		layout_country = (RelativeLayout) popupWindow_view
				.findViewById(R.id.layout_country);
		tv_country = (TextView) popupWindow_view.findViewById(R.id.tv_country);
		layout_state = (RelativeLayout) popupWindow_view
				.findViewById(R.id.layout_state);
		tv_state = (TextView) popupWindow_view.findViewById(R.id.tv_state);
		layout_city = (RelativeLayout) popupWindow_view
				.findViewById(R.id.layout_city);
		tv_city = (TextView) popupWindow_view.findViewById(R.id.tv_city);
		listview_data = (ListView) popupWindow_view
				.findViewById(R.id.listview_data);

		// Full screen width and 60% of the screen height; for example, 1080x1920 gives a 1080x1152
		// popup. The last argument makes the window focusable.
		popupWindow = new PopupWindow(popupWindow_view, ScreenWidth,
				(int) (ScreenHeight * 0.6), true);

		popupWindow.setAnimationStyle(android.R.style.Animation_Activity);
		popupWindow.setFocusable(true);
		// A background together with outside-touchable lets a tap outside the popup dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow_view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back dismisses the popup and consumes the key; other keys pass through.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		// popWindow消失监听方法
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores full opacity after the dim applied in showPopupWindow, however the
				// popup was closed.
				setBackgroundAlpha(1);
			}
		});

		// Restores a preset location. Each level present fills its label, its current pick and its
		// temp id, so picking the same item again later keeps the levels below it.
		if (this.locationInfo != null) {
			if (locationInfo.country != null) {
				choiseCountry = locationInfo.country;
				tempCountryId = choiseCountry.id;
				tv_country.setText(choiseCountry.name);

				// A preset country id of "0" hides the state and city rows and the list, so only
				// the country row can be used.
				if (tempCountryId.equals("0")) {
					layout_state.setVisibility(View.GONE);
					layout_city.setVisibility(View.GONE);
					listview_data.setVisibility(View.GONE);
				}
			}
			if (locationInfo.state != null) {
				choiseState = locationInfo.state;
				tempStateId = choiseState.id;
				tv_state.setText(choiseState.name);
			}
			if (locationInfo.city != null) {
				choiseCity = locationInfo.city;
				tempCityId = choiseCity.id;
				tv_city.setText(choiseCity.name);
			}
		}

		// Cancel closes without broadcasting; the picks stay in the fields for the next time the
		// popup is shown.
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		tv_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing chosen at any level, Save does nothing. Otherwise the checks run
				// top-down, and the first gap found shows its tip and stops without broadcasting.
				if (choiseCountry != null || choiseState != null
						|| choiseCity != null) {
					LocationInfo info = new LocationInfo();

					if (choiseCountry == null) {
						Toast.makeText(
								mContext,
								mContext.getResources().getString(
										R.string.choice_location_tip_1),
								Toast.LENGTH_SHORT).show();
					} else {
						info.country = choiseCountry;
						// A state is demanded only when type is 0 and a state list was loaded with
						// entries. If the list was never fetched, for example after restoring a
						// preset without opening the state row, the state may stay null.
						if (type == 0 && stateVec != null
								&& stateVec.size() > 0 && choiseState == null) {
							Toast.makeText(
									mContext,
									mContext.getResources().getString(
											R.string.choice_location_tip_2),
									Toast.LENGTH_SHORT).show();
						} else {
							info.state = choiseState;
							if (type == 0 && cityVec != null
									&& cityVec.size() > 0 && choiseCity == null) {
								Toast.makeText(
										mContext,
										mContext.getResources().getString(
												R.string.choice_location_tip_3),
										Toast.LENGTH_SHORT).show();
							} else {
								// Every check passed, so the new LocationInfo is broadcast and the
								// popup closes. Levels that were never chosen reach receivers as
								// null.
								info.city = choiseCity;
								Intent intent = new Intent();
								intent.setAction("com.syvetor.nsaster.choiselocation");
								Bundle bundle = new Bundle();
								bundle.putSerializable("locationInfo", info);
								intent.putExtras(bundle);
								mContext.sendBroadcast(intent);
								popupWindow.dismiss();
							}
						}
					}
				}
			}
		});

		layout_country.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Countries are fetched once per popup; a null or empty result is tried again on
				// the next tap.
				if (countryVec == null || countryVec.size() <= 0) {
					countryVec = MarketUtils.GetCountryDatas(mContext, type);
				}

				// A second tap while the country list is current toggles between the list and the
				// state and city rows.
				if (choisrType == 1) {
					if (listview_data.getVisibility() == View.GONE) {
						layout_state.setVisibility(View.GONE);
						layout_city.setVisibility(View.GONE);

						listview_data.setVisibility(View.VISIBLE);
						AreaAdapter adapter = new AreaAdapter();
						listview_data.setAdapter(adapter);
					} else {
						layout_state.setVisibility(View.VISIBLE);
						layout_city.setVisibility(View.VISIBLE);
						listview_data.setVisibility(View.GONE);
					}
				} else {
					// Coming from another level or from the start, the list switches to countries
					// and the rows below are hidden.
					layout_state.setVisibility(View.GONE);
					layout_city.setVisibility(View.GONE);

					listview_data.setVisibility(View.VISIBLE);
					choisrType = 1;
					AreaAdapter adapter = new AreaAdapter();
					listview_data.setAdapter(adapter);
				}
			}
		});

		layout_state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored until a country is chosen, because the state request needs its id.
				if (choiseCountry != null) {
					// Already on the state level, so a tap toggles the list and fetches again only
					// when the cached states are empty.
					if (choisrType == 2) {
						if (listview_data.getVisibility() == View.GONE) {
							if (stateVec != null && stateVec.size() > 0) {
								listview_data.setVisibility(View.VISIBLE);
								layout_city.setVisibility(View.GONE);
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}
								// The loading dialog shown here is stopped in both the success and
								// the failure callback.
								ApiClient.getApiService()
										.listStates(choiseCountry.id)
										.enqueue(
												new BaseCallback<List<State>>() {

													@Override
													protected void onSuccess(
															Call<Result<List<State>>> call,
															List<State> data) {
														if (dialog_loading != null) {
															dialog_loading
																	.DialogStop();
														}
														// A null or empty result leaves choisrType unchanged
														// and only hides the list, so the next tap sends the
														// request again.
														stateVec = data;
														if (stateVec != null
																&& stateVec
																		.size() > 0) {
															choisrType = 2;

															listview_data
																	.setVisibility(View.VISIBLE);
															layout_city
																	.setVisibility(View.GONE);
															AreaAdapter adapter = new AreaAdapter();
															listview_data
																	.setAdapter(adapter);
														} else {
															listview_data
																	.setVisibility(View.GONE);
														}
													}

													@Override
													protected void onFail(
															Call<Result<List<State>>> call,
															@Nullable Throwable t,
															@Nullable Response<Result<List<State>>> response) {
														if (dialog_loading != null) {
															dialog_loading
																	.DialogStop();
														}
														// On failure the state row itself is hidden and
														// stays hidden until a country row in the list is
														// tapped again.
														layout_state
																.setVisibility(View.GONE);
														listview_data
																.setVisibility(View.GONE);
													}
												});
							}
						} else {
							layout_city.setVisibility(View.VISIBLE);
							listview_data.setVisibility(View.GONE);
						}
					} else {
						// Switching from another level, cached states are reused if present;
						// otherwise they are fetched. choisrType becomes 2 only once there is data
						// to show.
						if (stateVec != null && stateVec.size() > 0) {
							listview_data.setVisibility(View.VISIBLE);
							layout_city.setVisibility(View.GONE);
							choisrType = 2;
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}
							ApiClient.getApiService()
									.listStates(choiseCountry.id)
									.enqueue(
											new BaseCallback<List<State>>() {

												@Override
												protected void onSuccess(
														Call<Result<List<State>>> call,
														List<State> data) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													stateVec = data;
													if (stateVec != null
															&& stateVec.size() > 0) {
														choisrType = 2;

														listview_data
																.setVisibility(View.VISIBLE);
														layout_city
																.setVisibility(View.GONE);
														AreaAdapter adapter = new AreaAdapter();
														listview_data
																.setAdapter(adapter);
													} else {
														listview_data
																.setVisibility(View.GONE);
													}
												}

												@Override
												protected void onFail(
														Call<Result<List<State>>> call,
														@Nullable Throwable t,
														@Nullable Response<Result<List<State>>> response) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													layout_state
															.setVisibility(View.GONE);
													listview_data
															.setVisibility(View.GONE);
												}
											});
						}
					}
				}
			}
		});

		layout_city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored until a state is chosen, because cities are requested by state id.
				if (choiseState != null) {
					if (choisrType == 3) {
						// Already on cities, so a tap toggles the list; with cities cached it only
						// attaches a new adapter.
						if (listview_data.getVisibility() == View.GONE) {
							if (cityVec != null && cityVec.size() > 0) {
								listview_data.setVisibility(View.VISIBLE);
								AreaAdapter adapter = new AreaAdapter();
								listview_data.setAdapter(adapter);
							} else {
								if (dialog_loading != null) {
									dialog_loading.create().show();
								}
								ApiClient.getApiService()
										.listCities(choiseState.id)
										.enqueue(
												new BaseCallback<List<City>>() {

													@Override
													protected void onSuccess(
															Call<Result<List<City>>> call,
															List<City> data) {
														if (dialog_loading != null) {
															dialog_loading
																	.DialogStop();
														}
														cityVec = data;
														if (cityVec != null
																&& cityVec
																		.size() > 0) {
															choisrType = 3;

															listview_data
																	.setVisibility(View.VISIBLE);
															AreaAdapter adapter = new AreaAdapter();
															listview_data
																	.setAdapter(adapter);
														} else {
															listview_data
																	.setVisibility(View.GONE);
														}
													}

													@Override
													protected void onFail(
															Call<Result<List<City>>> call,
															@Nullable Throwable t,
															@Nullable Response<Result<List<City>>> response) {
														if (dialog_loading != null) {
															dialog_loading
																	.DialogStop();
														}
														// Unlike the state row, a failed city request leaves
														// the city row visible so it can be tapped again.
														listview_data
																.setVisibility(View.GONE);
													}
												});
							}
						} else {
							listview_data.setVisibility(View.GONE);
						}
					} else {
						// Switching from another level, cached cities are reused if present;
						// otherwise they are fetched, and choisrType becomes 3 only with data.
						if (cityVec != null && cityVec.size() > 0) {
							listview_data.setVisibility(View.VISIBLE);
							choisrType = 3;
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}
							ApiClient.getApiService()
									.listCities(choiseState.id)
									.enqueue(
											new BaseCallback<List<City>>() {

												@Override
												protected void onSuccess(
														Call<Result<List<City>>> call,
														List<City> data) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													cityVec = data;
													if (cityVec != null
															&& cityVec.size() > 0) {
														choisrType = 3;

														listview_data
																.setVisibility(View.VISIBLE);
														AreaAdapter adapter = new AreaAdapter();
														listview_data
																.setAdapter(adapter);
													} else {
														listview_data
																.setVisibility(View.GONE);
													}
												}

												@Override
												protected void onFail(
														Call<Result<List<City>>> call,
														@Nullable Throwable t,
														@Nullable Response<Result<List<City>>> response) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													listview_data
															.setVisibility(View.GONE);
												}
											});
						}
					}
				}
			}
		});
	}

	public boolean isShowing() {
		// Reports the PopupWindow's own showing state.
		return popupWindow.isShowing();
	}

	public void showPopupWindow(View parent) {
		// Does nothing while the popup is already showing, so repeated calls do not show it or dim
		// the screen twice.
		if (!popupWindow.isShowing()) {

			// Measures the content with no size limit to learn its natural height before placing
			// it.
			int w = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED);
			layout.measure(w, h);

			int height = layout.getMeasuredHeight();

			int[] location = new int[2];
			parent.getLocationOnScreen(location);
			// Casts mContext to Activity, so the popup can only be shown from an Activity context.
			setBackgroundAlpha(0.5f);
			// Puts the popup's top edge height pixels above the parent's top on screen. For
			// example, a parent at y=1500 and a measured height of 600 give y=900. x is always 0.
			popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0,
					location[1] - height);
		}
	}

	/**
	 * Sets the alpha of the whole activity window: 0.5f while the popup shows and 1 after it is
	 * dismissed.
	 */
	public void setBackgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = ((Activity) mContext).getWindow()
				.getAttributes();
		lp.alpha = bgAlpha;
		((Activity) mContext).getWindow().setAttributes(lp);
	}

	/**
	 * Adapter over whichever list choisrType selects. A new instance is attached on each level
	 * change, and it reads the outer fields directly instead of holding its own copy.
	 */
	public class AreaAdapter extends BaseAdapter {

		private LayoutInflater _mInflater;

		public AreaAdapter() {
			_mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// The count follows the current level. Callers set choisrType to 2 or 3 only after
			// checking that the matching list is non-empty.
			if (choisrType == 1) {
				return countryVec.size();
			} else if (choisrType == 2) {
				return stateVec.size();
			} else if (choisrType == 3) {
				return cityVec.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position; getView looks up the model itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 创建View方法
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh row is inflated on each call, so each click listener binds to the model at
			// that position.
			View view = _mInflater.inflate(R.layout.item_area, null);

			RelativeLayout layout_item = (RelativeLayout) view
					.findViewById(R.id.layout_item);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			ImageView img_check = (ImageView) view.findViewById(R.id.img_check);

			if (choisrType == 1) {
				final Country model = countryVec.get(position);
				tv_name.setText(model.name);

				// The colour and checkmark mark the current pick; with no pick yet, rows keep the
				// layout's default look.
				if (choiseCountry != null) {
					if (choiseCountry.id.equals(model.id)) {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_blue));
						img_check.setVisibility(View.VISIBLE);
					} else {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_black));
						img_check.setVisibility(View.GONE);
					}
				}

				layout_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						choiseCountry = model;
						// Only a different country clears the states, the cities and their labels.
						// Picking the same country again keeps them and the cached state list.
						if (!tempCountryId.equals(choiseCountry.id)) {
							tempCountryId = choiseCountry.id;
							stateVec = null;
							cityVec = null;
							choiseState = null;
							choiseCity = null;
							tv_state.setText("");
							tv_city.setText("");
						}
						tv_country.setText(choiseCountry.name);
						// Shows the state row and hides the city row. The list keeps showing
						// countries until the state data arrives.
						layout_state.setVisibility(View.VISIBLE);
						layout_city.setVisibility(View.GONE);

						listview_data.setVisibility(View.VISIBLE);
						if (stateVec != null && stateVec.size() > 0) {
							choisrType = 2;
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}
							ApiClient.getApiService()
									.listStates(choiseCountry.id)
									.enqueue(
											new BaseCallback<List<State>>() {

												@Override
												protected void onSuccess(
														Call<Result<List<State>>> call,
														List<State> data) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													stateVec = data;
													// The adapter is swapped only when data arrives. An
													// empty state list hides the state row and the list,
													// leaving the country as the only level chosen.
													if (stateVec != null
															&& stateVec.size() > 0) {
														choisrType = 2;
														AreaAdapter adapter = new AreaAdapter();
														listview_data
																.setAdapter(adapter);
													} else {
														layout_state
																.setVisibility(View.GONE);
														listview_data
																.setVisibility(View.GONE);
													}
												}

												@Override
												protected void onFail(
														Call<Result<List<State>>> call,
														@Nullable Throwable t,
														@Nullable Response<Result<List<State>>> response) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													layout_state
															.setVisibility(View.GONE);
													listview_data
															.setVisibility(View.GONE);
												}
											});
						}
					}
				});
			} else if (choisrType == 2) {
				final State model = stateVec.get(position);
				tv_name.setText(model.name);

				if (choiseState != null) {
					if (choiseState.id.equals(model.id)) {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_blue));
						img_check.setVisibility(View.VISIBLE);
					} else {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_black));
						img_check.setVisibility(View.GONE);
					}
				}

				layout_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						choiseState = model;
						// A different state clears the city pick, its label and the cached cities;
						// the same state keeps them.
						if (!tempStateId.equals(choiseState.id)) {
							tempStateId = choiseState.id;
							cityVec = null;
							choiseCity = null;
							tv_city.setText("");
						}
						tv_state.setText(choiseState.name);
						layout_city.setVisibility(View.VISIBLE);

						listview_data.setVisibility(View.VISIBLE);
						if (cityVec != null && cityVec.size() > 0) {
							choisrType = 3;
							AreaAdapter adapter = new AreaAdapter();
							listview_data.setAdapter(adapter);
						} else {
							if (dialog_loading != null) {
								dialog_loading.create().show();
							}
							ApiClient.getApiService()
									.listCities(choiseState.id)
									.enqueue(
											new BaseCallback<List<City>>() {

												@Override
												protected void onSuccess(
														Call<Result<List<City>>> call,
														List<City> data) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													cityVec = data;
													// An empty city list hides the city row and the
													// list, so the country and state alone can be saved.
													if (cityVec != null
															&& cityVec.size() > 0) {
														choisrType = 3;
														AreaAdapter adapter = new AreaAdapter();
														listview_data
																.setAdapter(adapter);
													} else {
														layout_city
																.setVisibility(View.GONE);
														listview_data
																.setVisibility(View.GONE);
													}
												}

												@Override
												protected void onFail(
														Call<Result<List<City>>> call,
														@Nullable Throwable t,
														@Nullable Response<Result<List<City>>> response) {
													if (dialog_loading != null) {
														dialog_loading
																.DialogStop();
													}
													layout_city
															.setVisibility(View.GONE);
													listview_data
															.setVisibility(View.GONE);
												}
											});
						}
					}
				});
			} else if (choisrType == 3) {
				final City model = cityVec.get(position);
				tv_name.setText(model.name);

				if (choiseCity != null) {
					if (choiseCity.id.equals(model.id)) {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_blue));
						img_check.setVisibility(View.VISIBLE);
					} else {
						tv_name.setTextColor(mContext.getResources().getColor(
								R.color.textcolor_black));
						img_check.setVisibility(View.GONE);
					}
				}

				layout_item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With type 1 and is_vip at 0, which is also the default when unset, the
						// city is not recorded. If MarketUtils reports Google Play support, the
						// user is sent to ActivityPayVIP with index 3; otherwise a tip dialog
						// appears. The popup closes in both cases.
						if (type == 1 && sp.getInt("is_vip", 0) == 0) {
							if (MarketUtils.CheckSupportGooglePlay(mContext)) {
								Intent intent = new Intent();
								intent.setClass(mContext, ActivityPayVIP.class);
								intent.putExtra("index", 3);
								mContext.startActivity(intent);
							} else {
								Dialog_Model.Builder builder = new Dialog_Model.Builder(
										mContext);
								builder.setCannel(true);
								builder.setMessage(mContext.getResources()
										.getString(R.string.zhifu_tip));
								builder.setPositiveButton(
										mContext.getResources().getString(
												R.string.done),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});
								builder.create().show();
							}
							popupWindow.dismiss();
						} else {
							// The city becomes the pick, and notifyDataSetChanged redraws the rows
							// so the checkmark moves to it while the list stays on cities.
							choiseCity = model;
							// No level lies below city, so the id is only recorded and nothing is
							// cleared.
							if (!tempCityId.equals(choiseCity.id)) {
								tempCityId = choiseCity.id;
							}
							tv_city.setText(choiseCity.name);
							notifyDataSetChanged();
						}
					}
				});
			}
			return view;
		}
	}
}
