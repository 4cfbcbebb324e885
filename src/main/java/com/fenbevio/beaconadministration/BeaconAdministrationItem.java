/*
 * Holds one beacon for administration: a name, its uuid, major and minor as strings, a stolen flag
 * and a subtitle. Only name and stolen can change after construction; the constructor fixes the
 * other fields.
 */
package com.fenbevio.beaconadministration;

public class BeaconAdministrationItem {
	
	private String name;
	private String uuid;
	private String major;
	private String minor;
	/**
	 * Changed only through setStolen; nothing here reacts to the change.
	 */
	private boolean stolen;
	private String subtitle;
	
	public BeaconAdministrationItem(String name, String uuid, String major, String minor, boolean stolen, String subtitle) {
		this.name = name;
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.stolen = stolen;
		this.subtitle = subtitle;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public String getMajor() {
		return major;
	}
	
	public String getMinor() {
		return minor;
	}
	
	public boolean isStolen() {
		return stolen;
	}
	
	public void setStolen(boolean stolen) {
		this.stolen = stolen;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
}
