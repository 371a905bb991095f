/*
 * Gathers facts about the app and the device once, when initialize builds the singleton, and
 * serves them through getters; getInstance returns null until then. The version comes from the
 * package manager, and the operator codes, carrier, subscriber id and number come from the
 * telephony service. The screen size comes from the display metrics, while the Build values are
 * read on every call. Any value that cannot be read stays at its default.
 */
package com.velvotro.android.phoenix.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * What the app knows of itself and of the device: read once, at initialize, from the package
 * manager, Build, the telephony service and the display.
 */
public class PMAppInfo {
	private static PMAppInfo _instance = null;

	private String _appVersion;
	private String _mcc = "";
	private String _mnc = "";
	private String _sid = "";
	private String _phoneNumber = "";
	private String _carrier = "";
	private int _displayWidth;
	private int _displayHeight;
	private long _appOpenTime;

	private PMAppInfo(Context context, String packageName) {
		try {
			_appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// The version then stays null.
			PMLog.e("PMAppInfo: Unable to read the app version!", e);
		}

		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			// The network operator is the MCC followed by the MNC, e.g. "310260".
			String operator = telephony.getNetworkOperator();
			// Three characters or fewer leave both codes empty.
			if (operator != null && operator.length() > 3) {
				_mcc = operator.substring(0, 3);
				_mnc = operator.substring(3);
			}
			_carrier = nonNull(telephony.getNetworkOperatorName());
			// Reading these needs the phone-state permission; without it both stay empty, and when
			// the subscriber id fails the number is not read either.
			try {
				_sid = nonNull(telephony.getSubscriberId());
				_phoneNumber = nonNull(telephony.getLine1Number());
			}
			catch (SecurityException e) {
				PMLog.e("PMAppInfo: No permission to read the phone state", e);
			}
		}

		DisplayMetrics display = context.getResources().getDisplayMetrics();
		// The sizes are copied as numbers when initialize runs, so a later rotation does not
		// change them.
		_displayWidth = display.widthPixels;
		_displayHeight = display.heightPixels;
	}

	/**
	 * Turns the null that telephony calls can return into an empty string.
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	public static void initialize(Context context, String packageName) {
		_instance = new PMAppInfo(context, packageName);
	}

	public static PMAppInfo getInstance() {
		return _instance;
	}

	public void setAppOpenTime(long time) {
		_appOpenTime = time;
	}

	public String getAppVersion() {
		return _appVersion;
	}

	public String getMCC() {
		return _mcc;
	}

	public String getMNC() {
		return _mnc;
	}

	public String getSID() {
		return _sid;
	}

	public String getPhoneNumber() {
		return _phoneNumber;
	}

	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getDevice() {
		return Build.MODEL;
	}

	public int getDisplayWidth() {
		return _displayWidth;
	}

	public int getDisplayHeight() {
		return _displayHeight;
	}

	public String getCarrier() {
		return _carrier;
	}
}
