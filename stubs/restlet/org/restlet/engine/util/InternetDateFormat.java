/*
 * Stand-in for org.restlet.engine.util.InternetDateFormat (Restlet is not served by the package
 * registries here). Only what this app calls: a time in milliseconds, written as an RFC 3339 date.
 */
package org.restlet.engine.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class InternetDateFormat {
	private final long _millis;

	public InternetDateFormat(long millis) {
		_millis = millis;
	}

	/** e.g. 2011-03-04T17:21:09.123Z */
	@Override
	public String toString() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(_millis));
	}
}
