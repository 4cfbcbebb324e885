/*
 * Immutable record of one beacon: a uuid with integer major and minor, plus the message, title,
 * subtitle, icon and color texts that go with it. The constructor sets every field once and only
 * getters follow, so nothing here changes an instance after it is built.
 */
package com.fenbevio.beaconmanager;

// Entry of the local beacon table (file "plist")
public class Beacon {
	private String uuid;
	private int major;
	private int minor;
	private String message;
	private String title;
	private String subtitle;
	private String icon;
	private String color;

	public Beacon(String uuid, int major, int minor, String message, String title, String subtitle, String icon, String color) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.message = message;
		this.title = title;
		this.subtitle = subtitle;
		this.icon = icon;
		this.color = color;
	}

	public String getUuid() {
		return uuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getMessage() {
		return message;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getIcon() {
		return icon;
	}

	public String getColor() {
		return color;
	}
}
