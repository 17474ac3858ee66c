/*
 * Shows the signed-in user's conversation list in a swipe-to-refresh RecyclerView, fetched from
 * the API with the token kept in the "setting" preferences. onCreateView registers a broadcast
 * receiver, marks local message state, builds the views and starts the first query, and
 * onDestroyView unregisters the receiver. Each successful query replaces messageInfoList and
 * installs a new MessageListAdapter. That list is shared by the adapter, the receiver's block
 * updates and DeleteMessage. Row taps open the chat or profile screen, and a confirmed long press
 * deletes the conversation on the server, in the local DbMessage store and in the list.
 */
package com.syvetor.nsaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityMessage;
import com.syvetor.nsaster.activity.ActivityUserHomePage;
import com.syvetor.nsaster.dbutils.DbMessage;
import com.syvetor.nsaster.model.MessageInfo;
import com.syvetor.nsaster.model.MessageInfoList;
import com.syvetor.nsaster.net.ApiClient;
import com.syvetor.nsaster.net.BaseCallback;
import com.syvetor.nsaster.net.Result;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerView;
import com.syvetor.nsaster.recyclerview.SwipeRecyclerViewAdapter;
import com.syvetor.nsaster.utils.AndroidUtils;
import com.syvetor.nsaster.utils.CircleTransform;
import com.syvetor.nsaster.utils.MarketUtils;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class Fragment_Main_4 extends Fragment implements  SwipeRecyclerView.OnRefreshAndLoadListener,View.OnClickListener
{
	/**
	 * Null until a query returns data. The adapter reads it by position, so any change to it must
	 * be followed by an adapter notify or a new adapter.
	 */
	private List<MessageInfo> messageInfoList;
	private SwipeRefreshLayout mSwipeRefreshWidget_message;

	private SwipeRecyclerView listview_message;
	private WrapContentLinearLayoutManager mLayoutManager_message;

	private MessageListAdapter messageListAdapter;

	/**
	 * Set true by pull-to-refresh and cleared by both query callbacks; while it is true, the
	 * list's touch listener consumes every touch.
	 */
	private boolean mIsRefreshing_message = false;
	private LinearLayout layout_info,layout_noinfo;

	private Context mContext;

	private SharedPreferences sp;
	private String token;
	private ImageView img_refresh;

	private DbMessage dbMessage;

	/**
	 * One instance per view: created and registered in onCreateView, then unregistered in
	 * onDestroyView.
	 */
	private MyBroadcastReciver myReceiver;

	private Dialog_Loading.Builder dialog_loading;

	/**
	 * Order matters here. The token is read before any request, and the receiver is registered
	 * before the first query so refresh broadcasts are caught. initView must run before
	 * QueryMessageList because both of its callbacks touch the views that initView finds.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext=getContext();

		sp=mContext.getSharedPreferences("setting",Context.MODE_PRIVATE);
		// Read once per view creation, so a token saved later is used only after the view is
		// rebuilt.
		token=sp.getString("token","");


		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.nsaster.refreshmessage");

		intentFilter.addAction("com.syvetor.nsaster.blockuser");

		AndroidUtils.registerOwnReceiver(mContext, myReceiver, intentFilter);

		dialog_loading = new Dialog_Loading.Builder(mContext);
		dialog_loading.setCannel(false);

		dbMessage=new DbMessage(mContext);

		// Runs on every view creation, before the list is fetched.
		dbMessage.updateMessageState();

		View mView = inflater.inflate(R.layout.fragment_main_4,container, false);

		initView(mView);

		QueryMessageList();

		return mView;
	}

	@Override
	public void onDestroyView()
	{
		// Unregisters the same receiver instance that onCreateView registered for this view.
		mContext.unregisterReceiver(myReceiver);

		super.onDestroyView();
	}

	/**
	 * Handles two actions: a refresh request re-runs QueryMessageList, and a block change patches
	 * the cached list in place.
	 */
	public class MyBroadcastReciver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (action.equals("com.syvetor.nsaster.refreshmessage"))
			{
				QueryMessageList();
			}
			else if(action.equals("com.syvetor.nsaster.blockuser"))
			{
				// A missing extra reads as 0 for both values.
				int user_id = intent.getIntExtra("user_id", 0);

				int is_blocked = intent.getIntExtra("is_blocked", 0);

				if(messageInfoList ==null ||messageInfoList.size()<=0)
					return;

				// Only the first entry for that user is changed, and the adapter is not notified.
				// The new value takes effect the next time the row is tapped, where it is sent as
				// the is_blocked extra.
				for (int i = 0; i< messageInfoList.size(); i++)
				{
					MessageInfo model = messageInfoList.get(i);

					if(model.with.user_id==user_id)
					{
						model.with.is_blocked=is_blocked;

						break;
					}
				}
			}
		}
	}


	private void initView(View mView)
	{
		layout_info=(LinearLayout)mView.findViewById(R.id.layout_info);
		layout_noinfo=(LinearLayout)mView.findViewById(R.id.layout_noinfo);
		img_refresh=(ImageView)mView.findViewById(R.id.img_refresh);
		img_refresh.setOnClickListener(this);

		mSwipeRefreshWidget_message=(SwipeRefreshLayout)mView.findViewById(R.id.swipe_refresh_widget_message);
		listview_message=(SwipeRecyclerView)mView.findViewById(R.id.listview_message);

		mSwipeRefreshWidget_message.setColorSchemeResources(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
		// The spinner starts 50 px above the top and stops 50 dp below it, converted to pixels by
		// the display density; at density 2.0 that is 100 px.
		mSwipeRefreshWidget_message.setProgressViewOffset(true, -50, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
		mSwipeRefreshWidget_message.setSize(SwipeRefreshLayout.DEFAULT);

		// Pull gestures on the list reach onRefresh through this listener.
		listview_message.setOnRefreshAndLoadListener(mSwipeRefreshWidget_message, this);


		listview_message.setHasFixedSize(true);
		mLayoutManager_message =new WrapContentLinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		listview_message.setLayoutManager(mLayoutManager_message);
		listview_message.setItemAnimator(new DefaultItemAnimator());



		// 刷新期间屏蔽列表的触摸事件
		listview_message.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mIsRefreshing_message;
			}
		});

	}
	/**
	 * The flag is raised before the request, so touches stay blocked until onSuccess or onFail
	 * lowers it.
	 */
	@Override
	public void onRefresh() {

		mIsRefreshing_message=true;

		QueryMessageList();
	}

	/**
	 * Left empty: QueryMessageList already fetches the whole list in one request, so there is no
	 * next page to load.
	 */
	@Override
	public void onUpLoad() {

	}
	/**
	 * Spins the refresh icon with a linear interpolator so it turns at a constant speed;
	 * EndTurnRound, called from both query callbacks, stops it.
	 */
	private void StartTurnRound()
	{
		Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.turnaround);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);

		img_refresh.startAnimation(operatingAnim);
	}
	private void EndTurnRound()
	{
		img_refresh.clearAnimation();
	}

	/**
	 * Requests the list with the stored token and the fixed arguments 1 and 10000. Either callback
	 * stops the icon spin, lowers the refresh flag and hides the swipe spinner.
	 */
	private void QueryMessageList()
	{
		ApiClient.getApiService()
				.queryMessageList(token,1,10000)
				.enqueue(new BaseCallback<MessageInfoList>()
				{
					@Override
					protected void onSuccess(Call<Result<MessageInfoList>> call, MessageInfoList data)
					{
						EndTurnRound();

						mIsRefreshing_message=false;

						mSwipeRefreshWidget_message.setRefreshing(false);

						// Null data leaves both layouts as they were, while an empty or null list
						// shows the empty layout.
						if(data!=null)
						{
							messageInfoList =data.list;

							if(messageInfoList !=null && messageInfoList.size()>0)
							{
								layout_info.setVisibility(View.VISIBLE);
								layout_noinfo.setVisibility(View.GONE);

								// A fresh adapter is set on every non-empty result instead of
								// notifying the old one, so all rows are rebound from the new
								// list.
								messageListAdapter=new MessageListAdapter();
								listview_message.setAdapter(messageListAdapter);
							}
							else
							{
								layout_info.setVisibility(View.GONE);
								layout_noinfo.setVisibility(View.VISIBLE);
							}

						}
					}
					// Unlike DeleteMessage, this does not call super.onFail, so any handling in
					// BaseCallback is skipped and the empty layout is shown instead.
					@Override
					protected void onFail(Call<Result<MessageInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<MessageInfoList>> response)
					{
						EndTurnRound();

						mIsRefreshing_message=false;

						mSwipeRefreshWidget_message.setRefreshing(false);

						layout_info.setVisibility(View.GONE);
						layout_noinfo.setVisibility(View.VISIBLE);
					}

				});
	}

	/**
	 * conv_id picks the server conversation and the list entry, and user_id picks the local
	 * DbMessage rows. The loading dialog is shown before the call and stopped in both callbacks.
	 */
	private void DeleteMessage(final int conv_id,final int user_id)
	{
		if(dialog_loading!=null)
		{
			dialog_loading.create().show();
		}

		ApiClient.getApiService().deleteMessage(token,conv_id).enqueue(new BaseCallback<Void>()
		{
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data)
			{
				if(dialog_loading!=null)
				{
					dialog_loading.DialogStop();
				}

				dbMessage.delMessageInfo(user_id);

				// Removes at most one entry, the first with a matching conv_id.
				for (int i = 0; i< messageInfoList.size(); i++)
				{
					MessageInfo model = messageInfoList.get(i);
					if(model.conv_id==conv_id)
					{
						messageInfoList.remove(model);
						break;
					}
				}

				if(messageListAdapter!=null)
				{
					messageListAdapter.notifyDataSetChanged();
				}

				// Once the last conversation is removed, the list area is swapped for the empty
				// layout.
				if(messageInfoList.size()<=0)
				{
					layout_info.setVisibility(View.GONE);
					layout_noinfo.setVisibility(View.VISIBLE);
				}

			}
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response)
			{
				if(dialog_loading!=null)
				{
					dialog_loading.DialogStop();
				}
				// Hands the rest of failure handling to BaseCallback.
				super.onFail(call, t, response);
			}
		});
	}

	/**
	 * Adapts messageInfoList for SwipeRecyclerViewAdapter, which calls GetItemCount,
	 * onCreateItemViewHolder and onBindItemViewHolder; only ItemViewHolder rows are bound to data.
	 */
	public class MessageListAdapter extends SwipeRecyclerViewAdapter
	{
		public class ItemViewHolder extends RecyclerView.ViewHolder
		{
			public LinearLayout layout_item;
			public ImageView img_head,img_sex;
			public TextView tv_name,tv_count,tv_content,tv_age;
			/**
			 * The row's own info badge, which is separate from the fragment's layout_info list
			 * container.
			 */
			public LinearLayout layout_info;

			public ItemViewHolder(View itemView)
			{
				super(itemView);

				layout_item=(LinearLayout)itemView.findViewById(R.id.layout_item);
				img_head=(ImageView)itemView.findViewById(R.id.img_head);
				tv_name=(TextView)itemView.findViewById(R.id.tv_name);
				tv_count=(TextView)itemView.findViewById(R.id.tv_count);
				tv_content=(TextView)itemView.findViewById(R.id.tv_content);
				tv_age=(TextView)itemView.findViewById(R.id.tv_age);
				img_sex=(ImageView)itemView.findViewById(R.id.img_sex);
				layout_info=(LinearLayout)itemView.findViewById(R.id.layout_info);

			}
		}

		/**
		 * The three view types must stay distinct: 10, 1 and -1.
		 */
		protected static final int TYPE_ITEM = 10;
		private static final int TYPE_FOOTER = 0X0001;
		private static final int TYPE_NULL = -1;

		@Override
		public int GetItemCount()
		{
			return messageInfoList.size();
		}

		/**
		 * Only the last adapter position differs: it is TYPE_FOOTER when the inherited
		 * isFullScreen is true and TYPE_NULL otherwise. Every earlier position is TYPE_ITEM.
		 */
		@Override public int getItemViewType(int position)
		{
			if(!isFullScreen && position+1 == getItemCount())
			{
				return TYPE_NULL;
			}
			else
			{
				if(isFullScreen && position+1==getItemCount())
				{
					return TYPE_FOOTER;
				}

				return TYPE_ITEM;
			}

		}

		// 创建view：item和footer从布局inflate出来，空位直接new一个TextView
		@Override public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType)
		{
			// Stays null for any view type other than the three constants.
			RecyclerView.ViewHolder holder = null;

			if (viewType == TYPE_FOOTER)
			{
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.refresh_footer,null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				// The footer holder is also kept in the inherited footerHolder field.
				footerHolder=new FooterViewHolder(view);

				holder=footerHolder;
			}
			else if (viewType == TYPE_NULL)
			{
				holder=new NullViewHolder(new TextView(parent.getContext()));
			}
			else if(viewType == TYPE_ITEM)
			{
				View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messagelist,null);
				view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder=new ItemViewHolder(view);




			}

			return holder;
		}

		@Override public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {

			if(holder instanceof FooterViewHolder)
			{
				FooterViewHolder h = (FooterViewHolder) holder;
				// The footer's footerRiv is always hidden, since onUpLoad loads nothing more.
				h.footerRiv.setVisibility(View.GONE);
			}
			else if(holder instanceof ItemViewHolder)
			{

				// Adapter positions map straight onto list indexes, so position must be a valid
				// index into messageInfoList.
				final MessageInfo model= messageInfoList.get(position);

				// Without a with record, only the unread badge and the last message are bound, and
				// no click handlers are set.
				if(model.with!=null)
				{
					// review_status 0 or status 1 marks a disabled account. The same test drives
					// the avatar, the row tap's toast and is_block, so keep all three in step.
					if(model.with.review_status==0 || model.with.status==1)
					{
						Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
					}
					else
					{
						// An empty photo_url shows the default avatar, not a recycled row's picture.
						if(!model.with.photo_url.equals(""))
						{
							Picasso.with(mContext).load(model.with.photo_url).placeholder(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
						}
						else
						{
							Picasso.with(mContext).load(R.mipmap.head_default).transform(new CircleTransform()).into(((ItemViewHolder) holder).img_head);
						}
					}

					((ItemViewHolder) holder).tv_name.setText(model.with.nickname);

					// Gender 1, 2 and 3 pick the male, female and couple icon and badge
					// background; other values set neither here.
					if(model.with.gender==1)
					{
						((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.icon_male);
						((ItemViewHolder)holder).layout_info.setBackgroundResource(R.drawable.bg_banyuan_male);
					}
					else if(model.with.gender==2)
					{
						((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.icon_female);
						((ItemViewHolder)holder).layout_info.setBackgroundResource(R.drawable.bg_banyuan_female);
					}
					else if(model.with.gender==3)
					{
						((ItemViewHolder) holder).img_sex.setImageResource(R.mipmap.icon_couple);
						((ItemViewHolder)holder).layout_info.setBackgroundResource(R.drawable.bg_banyuan_couple);
					}

					((ItemViewHolder) holder).tv_age.setText(MarketUtils.GetUserAgeByBirthday(model.with.birth));
					((ItemViewHolder)holder).img_head.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Uses the same disabled test as the avatar choice: a disabled account
							// gets a toast instead of opening its profile.
							if(model.with.status==1 || model.with.review_status==0)
							{
								Toast.makeText(mContext,getResources().getString(R.string.disable_account_tip_1),Toast.LENGTH_SHORT).show();
							}
							else
							{
								Intent intent=new Intent();
								intent.setClass(mContext,ActivityUserHomePage.class);
								intent.putExtra("user_id",model.with.user_id);
								intent.putExtra("nickname",model.with.nickname);
								startActivity(intent);
							}
						}
					});

					((ItemViewHolder) holder).layout_item.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent=new Intent();
							intent.setClass(mContext,ActivityMessage.class);
							intent.putExtra("user_id",model.with.user_id);
							intent.putExtra("nickname",model.with.nickname);
							intent.putExtra("photo_url",model.with.photo_url);
							intent.putExtra("is_vip",model.with.is_vip);
							intent.putExtra("is_mutual_like",model.with.is_mutual_like);
							intent.putExtra("is_other_side_sent",model.with.is_other_side_sent);
							// is_block comes from the account state, while is_blocked carries the
							// value the block broadcast may have updated.
							if(model.with.status==1 || model.with.review_status==0)
							{
								intent.putExtra("is_block",1);
							}
							else
							{
								intent.putExtra("is_block",0);
							}
							intent.putExtra("is_blocked",model.with.is_blocked);

							startActivity(intent);
						}
					});

					((ItemViewHolder) holder).layout_item.setOnLongClickListener(new View.OnLongClickListener()
					{
						@Override
						public boolean onLongClick(View v)
						{
							Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
							builder.setCannel(true);
							builder.setTitle(getResources().getString(R.string.message_delete_tip));
							builder.setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							});
							builder.setPositiveButton(getResources().getString(R.string.done),new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Passes this row's conv_id and the other user's id; the list
									// and adapter change only when the server call succeeds.
									DeleteMessage(model.conv_id,model.with.user_id);

									dialog.dismiss();
								}
							});
							builder.create().show();

							// The long press is consumed, so its release does not also open the chat.
							return true;
						}
					});
				}


				if(model.unread_cnt==0)
				{
					((ItemViewHolder) holder).tv_count.setVisibility(View.GONE);
				}
				else
				{
					((ItemViewHolder) holder).tv_count.setVisibility(View.VISIBLE);

					// Counts above 99 are capped in the badge: 150 shows "99", while 42 shows
					// "42".
					if(model.unread_cnt>99)
					{
						((ItemViewHolder) holder).tv_count.setText("99");
					}
					else
					{
						((ItemViewHolder) holder).tv_count.setText(String.valueOf(model.unread_cnt));
					}
				}
				if(model.last_message!=null)
				{
					// A message that CheckMessageType rates as 2 shows the localized image label
					// in brackets instead of its text. A null last_message leaves tv_content
					// unset.
					if(MarketUtils.CheckMessageType(model.last_message.message)==2)
					{
						((ItemViewHolder) holder).tv_content.setText("["+getResources().getString(R.string.image)+"]");

					}
					else
					{
						((ItemViewHolder) holder).tv_content.setText(model.last_message.message);
					}
				}


			}
		}
	}


	@Override
	public void onClick(View v)
	{
		// Starts the icon spin before the query, and the query's callbacks stop it.
		if(v==img_refresh)
		{
			StartTurnRound();
			QueryMessageList();
		}
	}
}
