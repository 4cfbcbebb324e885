/*
 * Converts metric server values into the user's chosen units and picks the matching unit labels.
 * getInstance keeps one instance on the application context. Every conversion and label method
 * re-reads the prefs through usesCelsius or usesKilometers, so a changed setting takes effect on
 * the next call. The single distance choice also decides the units for snow height, altitude and
 * speed.
 */
package com.fenbevio.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Converts the metric values of the server into the units the user chose. The choice is read at
 * each call from the prefs "temperature" ("celsius"/"fahrenheit") and "distance"
 * ("kilometers"/"miles"); without a stored choice the defaults are those HttpManager sends.
 */
public class UnitsManager
{
	private static UnitsManager instance = null;
	private SharedPreferences sharedPreferences;
	/**
	 * Defaults used only when no choice is stored; the constructor may switch them to imperial.
	 */
	private String defaultTemperature = "celsius";
	private String defaultDistance = "kilometers";

	private UnitsManager(Context context)
	{
		sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

		// The locale is checked once, when the single instance is built; a device country of "US"
		// makes both defaults imperial, and a stored pref always wins over them.
		if (Locale.getDefault().getCountry().compareTo("US") == 0)
		{
			defaultTemperature = "fahrenheit";
			defaultDistance = "miles";
		}
	}

	public static UnitsManager getInstance(Context context)
	{
		if (instance == null)
			instance = new UnitsManager(context.getApplicationContext());

		return instance;
	}

	private boolean usesCelsius()
	{
		// Any stored value other than "celsius" in any letter case, including an unknown one,
		// counts as Fahrenheit.
		return sharedPreferences.getString("temperature", defaultTemperature).compareToIgnoreCase("celsius") == 0;
	}

	private boolean usesKilometers()
	{
		// As with temperature, any value other than "kilometers" selects miles, feet, inches and
		// mph everywhere.
		return sharedPreferences.getString("distance", defaultDistance).compareToIgnoreCase("kilometers") == 0;
	}

	/**
	 * Kilometres (or km/h) in, kilometres or miles (mph) out.
	 */
	public float getDistance(float kilometers)
	{
		if (usesKilometers())
			return kilometers;
		return kilometers / 1.609344f;
	}

	/**
	 * As getDistance(float), rounded to the given number of decimals.
	 */
	public float getDistance(float kilometers, int decimals)
	{
		float factor = (float) Math.pow(10, decimals);
		// For example, 10 km shown in miles with 1 decimal gives 10 / 1.609344 = 6.2137, times 10
		// is 62.137, which rounds to 62, then divided by 10 gives 6.2.
		return Math.round(getDistance(kilometers) * factor) / factor;
	}

	public int getDistance(int kilometers)
	{
		return Math.round(getDistance((float) kilometers));
	}

	/**
	 * Degrees Celsius in, Celsius or Fahrenheit out.
	 */
	public int getTemperature(int celsius)
	{
		if (usesCelsius())
			return celsius;
		// For example, -3 °C gives -5.4 + 32 = 26.6, which rounds to 27 °F.
		return Math.round(celsius * 9f / 5f + 32);
	}

	/**
	 * Centimetres in, centimetres or inches out.
	 */
	public int getSnowHeight(int centimeters)
	{
		if (usesKilometers())
			return centimeters;
		return Math.round(centimeters / 2.54f);
	}

	/**
	 * Metres in, metres or feet out.
	 */
	public int getAltitude(int meters)
	{
		if (usesKilometers())
			return meters;
		return Math.round(meters / 0.3048f);
	}

	public String getCelsiusFahrenheit()
	{
		return usesCelsius() ? "°C" : "°F";
	}

	public String getKilometerMile()
	{
		return usesKilometers() ? "km" : "mi";
	}

	public String getCentimeterInch()
	{
		return usesKilometers() ? "cm" : "in";
	}

	public String getMeterFoot()
	{
		return usesKilometers() ? "m" : "ft";
	}

	public String getKilometersMilesPerHour()
	{
		return usesKilometers() ? "km/h" : "mph";
	}
}
