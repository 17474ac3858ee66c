/*
 * Handles a notification tap: it sets click_notification to true in the "setting" preferences and
 * starts ActivityMain in a new task if the stored isAppRunning flag is true, or ActivitySplash
 * otherwise.
 */
package com.syvetor.nsaster.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.nsaster.activity.ActivityMain;
import com.syvetor.nsaster.activity.ActivitySplash;

public class NotificationClickReceiver extends BroadcastReceiver{
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		boolean isAppRunning = sp.getBoolean("isAppRunning", false);
		
		if(isAppRunning){
			editor = sp.edit();
			editor.putBoolean("click_notification", true);
			// commit writes synchronously, so the flag is saved before the started activity can
			// read it.
			editor.commit();
			Intent newIntent = new Intent(context, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}else{
			editor = sp.edit();
			editor.putBoolean("click_notification", true);
			editor.commit();
			Intent newIntent = new Intent(context, ActivitySplash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(newIntent);
		}
	}
}
