/*
 * Plain mutable holder for one notification's settings, with no methods or checks; its fields
 * follow the order of each notification's fourteen data-string values.
 */
package com.talrolix.notificationservice;

public class NotificationParams {
	public int notificationID;
	public int delayInSeconds;
	public String tickerText;
	public String contentTitle;
	public String contentText;
	public boolean vibration;
	public String smallIcon;
	public String largeIcon;
	public boolean sound;
	public boolean lights;
	public int ledARGB;
	public int ledOffMS;
	public int ledOnMS;
	public int color;
}
