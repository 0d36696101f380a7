/*
 * Makes the game's calls on NotificationActivity's shared instance and then plays Android's part
 * by handing each queued start intent to one Robolectric NotificationService controller. Every
 * createService is followed by startService, because nothing is posted until that intent is run.
 * Posting can finish after startCommand returns, so checks poll through waitFor for up to five
 * seconds. Boot tests pump the main looper so that MyRebootReceiver gets the broadcasts.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	/**
	 * Every content intent that opens the game must name this component.
	 */
	static final String CLASS_NAME = Activity.class.getName();
	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Null until the first startService, then shared by every later start in the same test.
	 */
	ServiceController<NotificationService> service;

	@After
	public void stopService() {
		// Tests that destroy the service themselves set this to null, so it is not destroyed
		// twice.
		if (service != null) service.destroy();
	}

	// one notification of the data string: id, delay, ticker, title, text, vibration, small and large icon, sound, lights, ledARGB, ledOffMS, ledOnMS, color
	static String note(int id, int delay, String options) {
		// The leading ";" lets notes follow the count directly: "1" + note(1, 0, PLAIN) gives
		// "1;1;0;ticker 1;Title 1;Text 1;false;;;false;false;0;0;0;0".
		return ";" + id + ";" + delay + ";ticker " + id + ";Title " + id + ";Text " + id + ";" + options;
	}

	/**
	 * The nine option fields with vibration, icons, sound and lights off and every LED and color
	 * value at zero.
	 */
	static final String PLAIN = "false;;;false;false;0;0;0;0";

	// the game's call
	void createService(String data, String removePrev, String onReboot) {
		NotificationActivity.instance().createService(app, data, removePrev, CLASS_NAME, onReboot);
		startService();
	}

	// Android's part: the service runs the intent that was handed to startService
	void startService() {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
		// Building once means create() runs a single time and later intents reach the same
		// instance.
		if (service == null) service = Robolectric.buildService(NotificationService.class, intent).create();
		// withIntent swaps in each new intent before startCommand runs it.
		service.withIntent(intent).startCommand(0, 1);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		// The condition is checked once more after the deadline, so a success that lands during
		// the last sleep still passes.
		assertTrue(done.getAsBoolean());
	}

	Notification posted(int id) {
		// Null once the id is cancelled or if it was never posted.
		return shadowOf(nm).getNotification(id);
	}

	void waitForPosted(int... ids) throws InterruptedException {
		waitFor(() -> {
			for (int id : ids) if (posted(id) == null) return false;
			return true;
		});
	}

	static String extra(Notification n, String key) {
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void createServicePostsEachNotificationWithItsOptions() throws Exception {
		// The second note waits one second and names a small icon with no drawable and an empty
		// large icon. In the first, ledOffMS 300 comes before ledOnMS 200.
		createService("2" + note(1, 0, "true;app_icon;app_icon;true;true;-65536;300;200;-16776961") + note(2, 1, "false;no_such_icon;;false;false;0;0;0;0"), "false", "false");
		waitForPosted(1, 2);

		Notification first = posted(1);
		assertEquals("Title 1", extra(first, Notification.EXTRA_TITLE));
		assertEquals("Text 1", extra(first, Notification.EXTRA_TEXT));
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), first.sound);
		assertEquals(Notification.FLAG_SHOW_LIGHTS, first.flags & Notification.FLAG_SHOW_LIGHTS);
		assertEquals(-65536, first.ledARGB);
		assertEquals(200, first.ledOnMS);
		assertEquals(300, first.ledOffMS);
		// Only vibration appears in defaults; sound is checked above through the default
		// notification URI.
		assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);
		assertEquals(Notification.FLAG_AUTO_CANCEL, first.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(-16776961, first.color);
		assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
		assertNotNull(first.getLargeIcon());
		assertEquals(CLASS_NAME, shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification second = posted(2);
		assertEquals("Title 2", extra(second, Notification.EXTRA_TITLE));
		assertEquals("Text 2", extra(second, Notification.EXTRA_TEXT));
		// An unknown small icon name still ends up as app_icon.
		assertEquals(R.drawable.app_icon, second.getSmallIcon().getResId());
		assertNull(second.getLargeIcon());
		assertNull(second.sound);
		assertEquals(0, second.defaults);
		// With every option off, auto-cancel is the only flag left.
		assertEquals(Notification.FLAG_AUTO_CANCEL, second.flags);
	}

	@Test
	public void createServicePostsWithAnUnknownClassNameAndTheServiceSurvivesAStickyRestart() throws Exception {
		NotificationActivity.instance().createService(app, "1" + note(1, 0, PLAIN), "false", "no.such.Activity", "false");
		startService();
		waitForPosted(1);
		// An unknown class name still posts, but the content intent then names no component.
		assertNull(shadowOf(posted(1).contentIntent).getSavedIntent().getComponent());

		// Android restarts a sticky service with no intent after killing it
		Robolectric.buildService(NotificationService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void removePrevNotificationClearsEarlierNotificationsOnlyWhenTrue() throws Exception {
		createService("1" + note(1, 0, PLAIN), "false", "false");
		waitForPosted(1);
		createService("1" + note(2, 0, PLAIN), "false", "false");
		waitForPosted(2);
		// With removePrev "false", id 1 stays up while id 2 is added.
		assertNotNull(posted(1));

		// With "true", ids 1 and 2 are cancelled while id 3 is posted.
		createService("1" + note(3, 0, PLAIN), "true", "false");
		waitForPosted(3);
		assertNull(posted(1));
		assertNull(posted(2));
	}

	@Test
	public void destroyServiceDropsWaitingNotificationsAndClearsPostedOnes() throws Exception {
		// Id 2 waits one second, so it is still pending when the service goes away.
		createService("2" + note(1, 0, PLAIN) + note(2, 1, PLAIN), "true", "false");
		waitForPosted(1);

		NotificationActivity.instance().destroyService(app);
		// destroyService only asks for a stop; destroying the controller plays Android's part.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		service = null;
		assertNull(posted(1));
		// Sleeping past id 2's one-second delay shows that the pending post was dropped and not
		// just late.
		Thread.sleep(1500);
		assertEquals(0, shadowOf(nm).size());
	}

	// the broadcasts of createService and of the boot reach MyRebootReceiver
	void bootCompleted() {
		// This first idle delivers the broadcasts sent by createService before the boot broadcast
		// goes out.
		shadowOf(Looper.getMainLooper()).idle();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootCompletedStartsTheServiceAgainWithTheDataOfCreateService() throws Exception {
		String data = "1" + note(1, 0, PLAIN);
		createService(data, "true", "true");
		waitForPosted(1);
		service.destroy();
		service = null;
		assertNull(posted(1));

		bootCompleted();
		// Peeking leaves the intent queued, so startService can still take it below.
		Intent restart = shadowOf(app).peekNextStartedService();
		assertEquals(data, restart.getStringExtra("data"));
		assertEquals("true", restart.getStringExtra("removePrevNotification"));
		assertEquals(CLASS_NAME, restart.getStringExtra("className"));
		startService();
		// The restarted service posts id 1 again from the saved data.
		waitForPosted(1);
	}

	@Test
	public void bootCompletedStartsNothingWhenOnRebootIsFalse() {
		createService("1" + note(1, 0, PLAIN), "true", "false");
		bootCompleted();
		// startService has already taken the intent from createService, so null means the boot
		// started nothing new.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void removeNotificationCancelsTheIdOfEachCall() throws Exception {
		createService("3" + note(1, 0, PLAIN) + note(2, 0, PLAIN) + note(3, 0, PLAIN), "false", "false");
		waitForPosted(1, 2, 3);

		NotificationActivity.instance().removeNotification(app, 1, 1);
		NotificationActivity.instance().removeNotification(app, 2, 1);
		// Cancelling ids 1 and 2 may finish after the calls return, so this polls.
		waitFor(() -> posted(1) == null && posted(2) == null);
		assertNotNull(posted(3));
	}
}
