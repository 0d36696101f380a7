/*
 * Saves the notification request that NotificationActivity.createService broadcasts into default
 * shared preferences. After a boot-completed broadcast, when the saved onReboot flag is true, it
 * starts NotificationService again with the saved data, removePrevNotification and className
 * strings. Storing runs before the reboot check within one onReceive.
 */
package com.talrolix.notificationservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyRebootReceiver extends BroadcastReceiver {
	public Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this.context);
		// Only a broadcast carrying a data extra overwrites the saved values, so a boot broadcast
		// without it leaves the earlier request in place for the restart below.
		if (ifReciverRealData(intent)) storeNotificationData(intent, sharedPref);
		if (ifDeviceReboot(intent, sharedPref)) restartNotificationService(sharedPref);					
	}
	
	private boolean ifDeviceReboot(Intent intent, SharedPreferences sharedPref) {
		// Boolean.valueOf gives true only for the text "true" in any case, so with the empty
		// default nothing restarts until a request has stored onReboot as true.
		return Boolean.valueOf(sharedPref.getString("onReboot", "")) && intent.getAction().equals("android.intent.action.BOOT_COMPLETED");		
	}
	
	private void restartNotificationService(SharedPreferences sharedPref) {
		Intent i = new Intent(this.context, NotificationService.class);
		i.putExtra("data", sharedPref.getString("data", ""));
		i.putExtra("removePrevNotification", sharedPref.getString("removePrevNotification", ""));
		i.putExtra("className", sharedPref.getString("className", "")); 
		this.context.startService(i);
	}
	
	private void storeNotificationData(Intent intent, SharedPreferences sharedPref) {
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("data", intent.getStringExtra("data"));
		editor.putString("removePrevNotification", intent.getStringExtra("removePrevNotification"));
		editor.putString("className", intent.getStringExtra("className"));
		editor.putString("onReboot", intent.getStringExtra("onReboot"));
		editor.commit();		
	}

	private boolean ifReciverRealData(Intent intent) {
		return (intent.getStringExtra("data") != null);	
	}

}
