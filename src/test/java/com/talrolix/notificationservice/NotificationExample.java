/*
 * Passes a data string to NotificationActivity as the game would, asking it to clear earlier
 * notifications and to restart on boot, then delivers the queued start intent to a Robolectric
 * NotificationService. It sleeps past the longest delay in the data, prints every active
 * notification and destroys the service. A data string given with -Ddata replaces DATA, so it must
 * keep the same field layout.
 */
package com.talrolix.notificationservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * An example, not a test: plays the game's part under Robolectric and prints what is posted.
 * mvn -q test -Dtest=NotificationExample -Ddata='...'
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {
	/**
	 * A leading count, then fourteen fields per notification: id 1 with no delay and every option
	 * on, then id 2 after 2 seconds with empty icons and every option off.
	 */
	static final String DATA = "2;1;0;Hello;Welcome back;Your energy is full;true;app_icon;app_icon;true;true;-16711936;1000;500;-16711936;"
		+ "2;2;Reminder;Daily reward;Come back for your reward;false;;;false;false;0;0;0;0";

	@Test
	public void run() throws Exception {
		String data = System.getProperty("data", DATA);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The activity's own class name becomes the target of each notification's content intent.
		NotificationActivity.instance().createService(game, data, "true", game.getClass().getName(), "true");

		// Android's part: the service runs the intent that was handed to startService
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, shadowOf(game.getApplication()).getNextStartedService()).create().startCommand(0, 1);

		// Index 0 holds the count, so notification i has its id at 1 + 14 * i and its delay at 2 +
		// 14 * i.
		String[] fields = data.split(";");
		int largestDelay = 0;
		// For DATA this reads indices 2 and 16, giving delays 0 and 2, so the thread sleeps 2500
		// ms.
		for (int i = 0; i < Integer.parseInt(fields[0]); i++) largestDelay = Math.max(largestDelay, Integer.parseInt(fields[2 + 14 * i]));
		Thread.sleep(largestDelay * 1000L + 500);

		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : nm.getActiveNotifications()) {
			Notification n = posted.getNotification();
			System.out.println(posted.getId() + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ "\" small=" + game.getResources().getResourceEntryName(n.getSmallIcon().getResId())
				+ " large=" + (n.getLargeIcon() != null ? "yes" : "no") + " flags=0x" + Integer.toHexString(n.flags));
		}
		// Printing has to come first, since destroying the service clears what it posted.
		service.destroy();
	}
}
