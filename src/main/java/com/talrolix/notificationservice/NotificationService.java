/*
 * Turns one packed data string into scheduled notifications. onStart resolves the tap-target
 * activity class by name, parses the string into NotificationParams and optionally clears existing
 * notifications. It then schedules one task per entry on a single-thread scheduler after that
 * entry's delay. Each task builds the notification with the API suited to the running SDK, applies
 * the sound, lights and vibration options, and posts it under the entry's ID. onDestroy stops the
 * scheduler so pending entries never post, and clears notifications again when the request asked
 * for it.
 */
package com.talrolix.notificationservice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi") 
public class NotificationService extends Service {
	NotificationManager nm;
	private String removePrevNotifications;
	ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Holds only the future of the most recently scheduled entry; the earlier ones are stopped
	 * through shutdownNow.
	 */
	ScheduledFuture<?> lastTask;	
	/**
	 * Matches the fourteen fields that parse reads for each notification.
	 */
	private int paramCount = 14;
	private String TAG_WARNING = "File not found";
	private String TAG_ERROR = "Class not found";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onCreate();
		// The system may hand a restarted service a null intent; with no request to replay, it
		// returns before any lookup.
		if (intent == null) return;
		
		final Context context = getApplicationContext();
		final Resources res = context.getResources();

		Class<?> clazz = null;
		try {
			clazz = Class.forName(intent.getStringExtra("className"));
		} catch (ClassNotFoundException e) {
			Log.e(TAG_ERROR, "Class "+intent.getStringExtra("className")+" not found");
			e.printStackTrace();
		}
		// When the class lookup failed, an empty Intent is used, so the notification still posts
		// with that intent behind its tap.
		final Intent activityIntent = (clazz != null) ? new Intent(context, clazz) : new Intent();
	
		final NotificationParams[] nParams = parse(intent.getStringExtra("data"));
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		removePrevNotifications = intent.getStringExtra("removePrevNotification");
		// Clears only when the flag is the text "true" in any case; null or empty keeps the
		// existing notifications.
		if (removeAllPreviousNotifications(removePrevNotifications)) nm.cancelAll();
		
		for (int i = 0; i < nParams.length; i++) {
			final int index = i; 
			// Every entry is timed from now by its own delayInSeconds, so entries with delays 0
			// and 30 appear thirty seconds apart. One worker thread posts them one at a time.
			// index is a final copy so that the anonymous Runnable can capture it.
			lastTask = scheduler.schedule(new Runnable() {
				@Override
				public void run() {
						
					long when = System.currentTimeMillis();
					
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
						
					
					// SDK 15 and below uses the Notification constructor, which takes the ticker
					// text. Newer SDKs use Notification.Builder, which here sets no ticker.
					Notification notification = (ifBuildSdkVersionLowerThan16()) ? CreateNotificationForSdkVersionLowerThan16(context, nParams[index], contentIntent, res, when) : CreateNotificationForSdkVersionHigherThan15(context, nParams[index], contentIntent, res, when);

					Notification nconf = setNotificationOptions(notification, nParams[index]);
					nm.notify(nParams[index].notificationID, nconf);
					
				}
			}, nParams[i].delayInSeconds, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow drops the tasks whose delay has not yet elapsed, so those entries are never
		// posted.
		if (removeAllPreviousNotifications(removePrevNotifications)) nm.cancelAll();
		scheduler.shutdownNow();
		if (lastTask != null) lastTask.cancel(true);
	}
	
	private Notification CreateNotificationForSdkVersionHigherThan15(Context context, NotificationParams nParam, PendingIntent contentIntent, Resources res, long when) {		
		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(nParam.contentTitle);
		builder.setContentText(nParam.contentText);
		builder.setWhen(when);
		builder.setSmallIcon(setImage(context, nParam, res));
		builder.setLargeIcon(setBitmap(context, nParam, res));
		if (ifBuildSdkVersionHigherThan20()) builder.setColor(nParam.color);
		return builder.build();		
	}	
	
	private Notification CreateNotificationForSdkVersionLowerThan16(Context context, NotificationParams nParam, PendingIntent contentIntent, Resources res, long when) {
		Notification notification = new Notification(setImage(context, nParam, res), nParam.tickerText, when);
		notification.setLatestEventInfo(NotificationService.this, nParam.contentTitle, nParam.contentText, contentIntent);
		return notification;		
	}
	
	private boolean removeAllPreviousNotifications(String removePrevNotifications) {
		return Boolean.valueOf(removePrevNotifications);
	}
	
	private Notification setNotificationOptions(Notification notification, NotificationParams nParam) {
		// defaults is reset so that only the chosen options apply. Sound is set as an explicit
		// URI, vibration is added to defaults, and FLAG_AUTO_CANCEL removes the notification when
		// it is tapped.
		notification.defaults = 0;
		if (ifSetSound(nParam)) notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (ifSetLights(nParam)) setLights(notification, nParam);
		if (ifSetVibration(nParam)) notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}
	
	private void setLights(Notification notification, NotificationParams nParam) {
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.ledARGB = nParam.ledARGB;
		notification.ledOffMS = nParam.ledOffMS;
		notification.ledOnMS = nParam.ledOnMS;
		
	}
	
	private boolean ifSetVibration(NotificationParams nParam) {
		return nParam.vibration;
	}

	private boolean ifSetLights(NotificationParams nParam) {
		return nParam.lights;
	}

	private boolean ifSetSound(NotificationParams nParam) {
		return nParam.sound;
	}
	
	private Bitmap setBitmap(Context context, NotificationParams nParam, Resources res) {
		if (ifLargeIconSet(nParam)) {
        	// The large icon is resolved by drawable name at runtime. If no bitmap comes back, it
        	// logs a warning and returns null, so the notification gets no large icon.
        	Bitmap bi = BitmapFactory.decodeResource(res, res.getIdentifier(nParam.largeIcon, "drawable", context.getPackageName()));
        	if (ifBitmapFileFound(bi)) return  bi;
        	else Log.w(TAG_WARNING, "File "+nParam.largeIcon+" for bitmap not found, no larege image will be set");	              	
        } 
		return null;
	}

	private boolean ifImageFileFound(int image) {
		return  (image != 0);
	}
	
	private boolean ifBitmapFileFound(Bitmap bi) {
		return  (bi != null);
	}
	
	private boolean ifLargeIconSet(NotificationParams nParam) {
		return (nParam.largeIcon.length() > 0);
	}
	
	private boolean ifSmallIconSet(NotificationParams nParam) {
		return (nParam.smallIcon.length() > 0);
	}
	
	private int setImage(Context context, NotificationParams nParams, Resources res){ 
		// Lookup order on SDK 21 and later is the name with "_n" appended, then the plain name,
		// then the bundled app_icon. For smallIcon "bell" that tries bell_n, then bell.
		// getIdentifier returns 0 for an unknown name, which is what ifImageFileFound tests.
		int imageByDeafult = R.drawable.app_icon;
		int smallIconFileId = 0;

		if (ifSmallIconSet(nParams)) {		
			if (ifBuildSdkVersionHigherThan20()) smallIconFileId = res.getIdentifier(nParams.smallIcon+"_n", "drawable", context.getPackageName());
			if (!ifImageFileFound(smallIconFileId)) smallIconFileId = res.getIdentifier(nParams.smallIcon, "drawable", context.getPackageName());
			if (ifImageFileFound(smallIconFileId)) imageByDeafult = smallIconFileId;	
			else {
				if (ifBuildSdkVersionHigherThan20())  Log.w(TAG_WARNING, "File "+nParams.smallIcon+"_n for small icon not found , set default icon");
				else Log.w(TAG_WARNING, "File "+nParams.smallIcon+" for small icon not found , set default icon");				
			}			
		}	
		return imageByDeafult;
	}
	
	private boolean ifBuildSdkVersionLowerThan16() {
		return Build.VERSION.SDK_INT <= 15;
	}
	
	private boolean ifBuildSdkVersionHigherThan20() {
		return Build.VERSION.SDK_INT >= 21;
	}
	
	@SuppressWarnings("deprecation")
	private NotificationParams[] parse(String fullData) {
		// Fields are separated by semicolons. The first field is the notification count, followed
		// by fourteen fields per notification in the order read below. For a count of 2 the string
		// holds 29 fields, and the second notification's ID sits at index 15. Booleans are true
		// only for "true" in any case, and Integer.parseInt throws on malformed numeric text.
		String[] strData = fullData.split(";");
		int nCount = Integer.parseInt(strData[0]);

		NotificationParams[] nParams = new NotificationParams[nCount]; 
		int param = 1;
        // each notification takes paramCount consecutive fields after the count
        for (int i=0; i<nCount; i++) { 
        	nParams[i] = new NotificationParams();
        		 nParams[i].notificationID = Integer.parseInt(strData[param++]);
        		 nParams[i].delayInSeconds = Integer.parseInt(strData[param++]);
        		 nParams[i].tickerText = strData[param++];
        		 nParams[i].contentTitle = strData[param++];
        		 nParams[i].contentText = strData[param++];
        		 nParams[i].vibration = Boolean.valueOf(strData[param++]);
        		 nParams[i].smallIcon = strData[param++];
        		 nParams[i].largeIcon = strData[param++];
        		 nParams[i].sound = Boolean.valueOf(strData[param++]);
        		 nParams[i].lights = Boolean.valueOf(strData[param++]);
        		 nParams[i].ledARGB = Integer.parseInt(strData[param++]);
        		 nParams[i].ledOffMS = Integer.parseInt(strData[param++]);
        		 nParams[i].ledOnMS = Integer.parseInt(strData[param++]);
        		 nParams[i].color = Integer.parseInt(strData[param++]);       		 
        }   
        return nParams;
	}
	
}
