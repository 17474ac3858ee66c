/*
 * Hosts a two-page ViewPager with search and newest pages under two tab headers. Header taps,
 * swipes and the adapter's finishUpdate all write the shared index field, and setView then
 * recolours the headers and shows the underline for that index. The newest page is gated by is_vip
 * in the "setting" preferences. A non-VIP user is sent to ActivityPayVIP when
 * CheckSupportGooglePlay is true, or shown a notice dialog otherwise, and stays on or is returned
 * to page 0. The page list and adapter are kept across view recreation.
 */
package com.syvetor.nsaster.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.nsaster.R;
import com.syvetor.nsaster.activity.ActivityPayVIP;
import com.syvetor.nsaster.activity.ActivitySearchFilter;
import com.syvetor.nsaster.utils.MarketUtils;

import java.util.ArrayList;
import java.util.List;

public class Fragment_Main_2 extends Fragment implements View.OnClickListener{
	private Context mContext;
	private SharedPreferences sp;
	private String token;
	
	/**
	 * Last pager item seen by finishUpdate; comparing against it means setView runs only when the
	 * page actually changed.
	 */
	private int currenttab=0;	
	/**
	 * Selected tab, 0 for search and 1 for newest; written by the click handler, the page listener
	 * and the adapter, and read by setView.
	 */
	private int index = 0;
	
	private Fragment_Search fragment_search;
	private Fragment_Newest fragment_newest;
	
	private List<Fragment> fragmentList;
	private MyFrageStatePagerAdapter adapter;
	
	private LinearLayout layout_search;
	private TextView tv_search;
	private View view_search;
	
	private LinearLayout layout_newest;
	private TextView tv_newest;
	private View view_newest;
	
	private ViewPager viewpager;
	private ImageView img_top_right;
	
	private Dialog_Loading_1.Builder dialog_loading_1;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContext=this.getContext();
		// is_vip is read from these preferences at each tap or page change rather than cached, so
		// a change in VIP status applies without rebuilding the view.
		sp=mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
		token = sp.getString("token", "");
		
		View view=inflater.inflate(R.layout.fragment_main_2, container,false);
		initView(view);
		// The list lives on the fragment instance, so when only the view is recreated the same two
		// child fragments and adapter are reused instead of rebuilt.
		if(fragmentList==null||fragmentList.size()<=0){
			fragmentList = new ArrayList<Fragment>();
			
			fragment_search = new Fragment_Search();
			fragmentList.add(fragment_search);
			
			fragment_newest = new Fragment_Newest();
			fragmentList.add(fragment_newest);
			
			// Uses the child fragment manager because the pages are nested inside this fragment.
			adapter = new MyFrageStatePagerAdapter(getChildFragmentManager());
		}
		// A recreated view has a new pager; the kept adapter still holds the two pages.
		viewpager.setAdapter(adapter);
		// Must follow initView, which assigns the header views; after a view recreation it shows
		// the index kept from before.
		setView();
		return view;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/*-----------------------------------init -----------------------------------------*/
	private void initView(View view) {
		layout_search= (LinearLayout) view.findViewById(R.id.layout_search);
		tv_search=(TextView) view.findViewById(R.id.tv_search);
		view_search = view.findViewById(R.id.view_search);
		
		layout_newest = (LinearLayout) view.findViewById(R.id.layout_newest);
		tv_newest=(TextView)view.findViewById(R.id.tv_newest);
		view_newest = view.findViewById(R.id.view_newest);
		
		layout_search.setOnClickListener(this);
		layout_newest.setOnClickListener(this);
		
		img_top_right=(ImageView) view.findViewById(R.id.img_top_right);
		img_top_right.setOnClickListener(this);
		
		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// A swipe onto page 1 runs the same VIP check as tapping the newest header.
				if(position==1){
					if(sp.getInt("is_vip", 0)==0){
						if(MarketUtils.CheckSupportGooglePlay(mContext)){
							Intent intent = new Intent();
							intent.setClass(mContext, ActivityPayVIP.class);
							intent.putExtra("index", 5);
							startActivity(intent);
						}else{
							Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
							builder_1.setCannel(true);
							builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
							builder_1.setPositiveButton(getResources().getString(R.string.done),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int which) {
								   			dialog.dismiss();
									}
							});
							builder_1.create().show();
						}
						// For a non-VIP user the pager is moved back to page 0 whichever branch
						// ran above.
						index = 0;
						setView();
						viewpager.setCurrentItem(index);
					}
				}
			}
		});
	}

	/*-----------------------------------setview  -----------------------------------------*/
	private void setView(){
		// Only 0 and 1 are handled; any other index leaves the headers as they are.
		if(index == 0){
			tv_search.setTextColor(getResources().getColor(R.color.textcolor_black));
			tv_newest.setTextColor(getResources().getColor(R.color.textcolor_gray));
			view_search.setVisibility(View.VISIBLE);
			view_newest.setVisibility(View.GONE);
		}else if(index == 1){
			tv_search.setTextColor(getResources().getColor(R.color.textcolor_gray));
			tv_newest.setTextColor(getResources().getColor(R.color.textcolor_black));
			view_search.setVisibility(View.GONE);
			view_newest.setVisibility(View.VISIBLE);
		}
	}
	
	/*-----------------------------------onClick  -----------------------------------------*/
	@Override
	public void onClick(View v) {
		if(v==img_top_right){
			Intent intent=new Intent();
			intent.setClass(mContext, ActivitySearchFilter.class);
			startActivity(intent);
		}else if(v==layout_search){
			// Skips the redraw and page change when the search tab is already selected.
			if(index!=0){
				index = 0;
				setView();
				viewpager.setCurrentItem(index);
			}
		}else if(v==layout_newest)
		{
			// A non-VIP tap never changes the tab; it only opens the pay screen or the notice
			// dialog.
			if(sp.getInt("is_vip", 0)==0){
				if(MarketUtils.CheckSupportGooglePlay(mContext)){
					Intent intent = new Intent();
					intent.setClass(mContext, ActivityPayVIP.class);
					intent.putExtra("index", 5);
					startActivity(intent);
				}else{
					Dialog_Model.Builder builder_1 = new Dialog_Model.Builder(mContext);
					builder_1.setCannel(true);
					builder_1.setMessage(getResources().getString(R.string.zhifu_tip));
					builder_1.setPositiveButton(getResources().getString(R.string.done),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
						   			dialog.dismiss();
							}
					});
					builder_1.create().show();
				}
			}else{
				if(index!=1){
					index = 1;
					setView();
					viewpager.setCurrentItem(index);
				}
			}
		}
	}
   
	 // 适配器
    public  class MyFrageStatePagerAdapter extends FragmentStatePagerAdapter {
        public MyFrageStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public int getCount() {
        	// Fixed at two to match fragmentList; getItem would throw IndexOutOfBoundsException if
        	// the list held fewer pages.
        	return 2;
        }
        @Override
        public Fragment getItem(int position) {
        	// Hands back the kept instances, so each page is the same fragment object every time
        	// the pager asks for it.
        	return fragmentList.get(position);
        }
        @Override
        public Parcelable saveState() {
                // Returning null means this adapter saves no page state for the pager to restore.
                return null;
        }
        @Override  
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
     	   	// Runs after each pager update, swipes included, to keep the headers in step; for
     	   	// example a swipe to page 1 gives currentItem 1, which differs from currenttab 0, so
     	   	// index becomes 1 and the newest header is highlighted.
     	   	int currentItem = viewpager.getCurrentItem();
     	   	if(currentItem!=currenttab)
     	   	{
     	   		currenttab = viewpager.getCurrentItem();
     	   		index = currenttab;
     	   		setView();
     	   	}
        } 
    }
}
