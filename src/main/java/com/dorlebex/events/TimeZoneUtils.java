/*
 * Formats the device zone's current UTC offset, including daylight saving, as a sign followed by
 * two-digit whole hours.
 */
package com.dorlebex.events;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtils {
	
	public static final String TAG = "d";
	
	public static String getUtcOffsetString() {
		TimeZone tz = TimeZone.getDefault();
	  	Calendar cal = GregorianCalendar.getInstance(tz);
	  	// Integer division truncates toward zero, so +5:30 gives "+05", -3:30 gives "-03" and zero
	  	// gives "+00".
	  	int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

	  	// whole hours only
	  	String offset = String.format(Locale.getDefault(), "%02d", Math.abs(offsetInMillis / 3600000));
	  	offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

	  	return offset;
	}
}
