/*
 * Immutable holder for a beacon to register: a name, with major and minor kept as strings.
 */
package com.fenbevio.beaconregistration;

public class BeaconRegistrationItem
{
	private String name;
	private String major;
	private String minor;
	
	public BeaconRegistrationItem
	(
		String name,
		String major,
		String minor
	)
	{
		this.name = name;
		this.major = major;
		this.minor = minor;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getMajor()
	{
		return major;
	}
	
	public String getMinor()
	{
		return minor;
	}
}
