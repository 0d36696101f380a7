/*
 * Starts and stops NotificationService and cancels a posted notification after a delay.
 * createService starts the service with the request strings and broadcasts the same strings, plus
 * the onReboot flag, to MyRebootReceiver, which saves them so a boot can replay the request.
 * Callers reach the shared object through instance(), and each method stores the Context it is
 * given in the shared field before using it.
 */
package com.talrolix.notificationservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NotificationActivity {
	 
	/**
	 * Assigned by the constructor, so constructing another NotificationActivity replaces the
	 * object that instance() returns.
	 */
	static NotificationActivity INSTANCE = null;
	Context context;
	static NotificationParams nParam;
	private int id;
	
	public NotificationActivity() {
		NotificationActivity.INSTANCE = this;
	}
		 
	public static NotificationActivity instance() {
		
		if (NotificationActivity.INSTANCE != null) return NotificationActivity.INSTANCE;
		
		else {
			// the constructor registers itself as INSTANCE
			new NotificationActivity();	
			return NotificationActivity.INSTANCE;
		}
	}
		 
	public void createService(Context context, String data, String removePrevNotifications, String className, String doOnReboot) {
		this.context = context;
		Intent intent = new Intent(this.context, NotificationService.class).putExtra("data", data);
		intent.putExtra("removePrevNotification", removePrevNotifications);
		intent.putExtra("className", className); 
		this.context.startService(intent);
		
		Intent receiverIntent = new Intent(this.context, MyRebootReceiver.class);
		receiverIntent.putExtra("data", data);
		receiverIntent.putExtra("removePrevNotification", removePrevNotifications);
		receiverIntent.putExtra("className", className);
		receiverIntent.putExtra("onReboot", doOnReboot);
		receiverIntent.setAction("com.talrolix.notificationservice.MyRebootReceiver");
		this.context.sendBroadcast(receiverIntent);
	
	}

	public void destroyService(Context context) {
		this.context = context;
		Intent intent = new Intent(this.context, NotificationService.class);
		this.context.stopService(intent);
	}

	public void removeNotification(final Context context, final int id, int delayInSeconds) {
		this.context = context;
		this.id = id;
		// Each call gets its own single-thread scheduler. Calling shutdown right after scheduling
		// blocks new tasks, but the already scheduled cancel still runs once its delay passes. For
		// example, id 3 with delay 10 is cancelled ten seconds after the call.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(new Runnable() {
			// The manager is looked up when the Runnable is built, on the calling thread, from the
			// context just stored in the field.
			NotificationManager nm = (NotificationManager) NotificationActivity.this.context.getSystemService(Context.NOTIFICATION_SERVICE);

			@Override
			public void run() {
				nm.cancel(id);
			}
		}, delayInSeconds, TimeUnit.SECONDS);
		scheduler.shutdown();
	}
	
}
