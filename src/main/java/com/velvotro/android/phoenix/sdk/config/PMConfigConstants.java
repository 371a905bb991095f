/*
 * Holds the shared constants of the config layer: the preferences file name, server and request
 * settings, ad locations and ad driver names, content driver type names with their integer codes,
 * and the JSON field and database column names that the config tasks read and write. The static
 * initializer fills driverTypesRefs once, when the class loads, mapping each driver type string to
 * its integer code so code can branch on an int.
 */
package com.velvotro.android.phoenix.sdk.config;

import java.util.Hashtable;

public class PMConfigConstants {
	/**
	 * Name of the private SharedPreferences file that holds activation data such as the uuid and
	 * uid values.
	 */
	public static final String CONFIG_PREFS = "configPrefs";
	/**
	 * HOSTNAME, CONFIG_VERSION, CONFIG_LANGUAGE and CONFIG_FORMAT are not final, so any code can
	 * reassign them at runtime; CONFIG_VERSION is also sent as the app version in activation
	 * requests.
	 */
	public static String HOSTNAME = "http://config.example";
	public static String CONFIG_VERSION = "v1.0.1";
	public static String CONFIG_LANGUAGE = "en";
	public static String CONFIG_FORMAT = "json";
	
	// Hashtable that maps driver string classes to int types (used for code)
	public static Hashtable<String, Integer> driverTypesRefs = new Hashtable<String, Integer>();
	
	static {
		// For example, "ArticleFeedDriver" maps to 1 and "LinkDriver" to 7; a new driver type
		// needs a string constant, an int constant and a put here.
		driverTypesRefs.put(PMConfigConstants.driverTypes.ARTICLE_FEED_DRIVER, PMConfigConstants.driverTypesInt.ARTICLE_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.CMS_FEED_DRIVER, PMConfigConstants.driverTypesInt.CMS_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.CONTAINER_DRIVER, PMConfigConstants.driverTypesInt.CONTAINER_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.GALLERY_FEED_DRIVER, PMConfigConstants.driverTypesInt.GALLERY_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.VIDEO_FEED_DRIVER, PMConfigConstants.driverTypesInt.VIDEO_FEED_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.TWITTER_DRIVER, PMConfigConstants.driverTypesInt.TWITTER_DRIVER);
		driverTypesRefs.put(PMConfigConstants.driverTypes.LINK_DRIVER, PMConfigConstants.driverTypesInt.LINK_DRIVER);
	}
	
	/**
	 * Placement location names; the same strings also appear as TOP and BOTTOM in modelAttributes.
	 */
	public static final class adLocations {
		public static final String TOP = "top";
		public static final String BOTTOM = "bottom";
	}
	
	public static final class adDriver {
		public static final String GOOGLE_DRIVER = "GoogleAdDriver";
		public static final String MOCEAN_DRIVER = "MOceanAdDriver";
		public static final String DART_DRIVER = "DartAdDriver";
	}
	
	/**
	 * Driver type strings as they appear in config data; each one has a matching code in
	 * driverTypesInt.
	 */
	public static final class driverTypes {
		public static final String ARTICLE_FEED_DRIVER = "ArticleFeedDriver";
		public static final String CONTAINER_DRIVER = "ContainerDriver";
		public static final String TWITTER_DRIVER = "TwitterDriver";
		public static final String CMS_FEED_DRIVER = "CMSDriver";
		public static final String VIDEO_FEED_DRIVER = "VideoFeedDriver";
		public static final String GALLERY_FEED_DRIVER = "GalleryFeedDriver";
		public static final String LINK_DRIVER = "LinkDriver";
	}
	
	/**
	 * The codes are distinct and run from 1 to 7; driverTypesRefs is how a type string reaches its
	 * code.
	 */
	public static final class driverTypesInt {
		public static final int ARTICLE_FEED_DRIVER = 1;
		public static final int CONTAINER_DRIVER = 2;
		public static final int TWITTER_DRIVER = 3;
		public static final int CMS_FEED_DRIVER = 4;
		public static final int VIDEO_FEED_DRIVER = 5;
		public static final int GALLERY_FEED_DRIVER = 6;
		public static final int LINK_DRIVER = 7;
	}
	
	/**
	 * JSON keys and database column names share one set of constants; for example, LOCATION names
	 * both the location object in the activation request and a section placement column, and UID
	 * is both the activation response key and the preference key.
	 */
	public static final class modelAttributes {
		public static final String MODEL = "model";
		public static final String MANUFACTURER = "manufacturer";
		public static final String OS_VERSION = "os_version";
		public static final String ID = "id";
		public static final String VERSION = "version";
		public static final String PHONE_NUMBER = "phone_number";
		public static final String SOURCE = "source";
		public static final String FIRST_OPEN = "first_open";
		public static final String DISCOVERY = "discovery";
		public static final String APP = "app";
		public static final String DEVICE = "device";
		public static final String USER = "user";
		public static final String MCC = "mcc";
		public static final String MNC = "mnc";
		public static final String SID = "sid";
		public static final String CARRIER = "carrier";
		public static final String LOCATION = "location";
		public static final String URL = "url";
		public static final String NAME = "name";
		public static final String UUID = "uuid";
		public static final String UID = "uid";
		/**
		 * The row id column that the ad network task uses to track drivers and match them for
		 * update and delete.
		 */
		public static final String _ID = "_id";
		public static final String DRIVER_ID = "driverId";
		public static final String SECTION = "section";
		public static final String SECTIONS = "sections";
		public static final String SECTION_ID = "sectionId";
		public static final String VIEW = "view";
		public static final String DRIVER_TYPE = "driver_type";
		public static final String KEYWORDS = "keywords";
		public static final String KEYWORD = "keyword";
		/**
		 * KEYWORDS_ID and HAS_KEYWORDS hold the same string, so either one names the same column.
		 */
		public static final String KEYWORDS_ID = "hasKeywords";
		public static final String HAS_KEYWORDS = "hasKeywords";
		public static final String DRIVER = "driver";
		public static final String TYPE = "type";
		public static final String SITE = "site";
		public static final String ZONE = "zone";
		public static final String AD_UNIT_ID = "adUnitId";
		public static final String KEY = "key";
		public static final String LATER_OPENS = "laterOpens";
		public static final String CURRENT_OPENS = "currentOpens";
		public static final String INITIAL_OPENS = "initialOpens";
		public static final String LATER_PHRASE = "laterPhrase";
		public static final String INITIAL_PHRASE = "initialPhrase";
		public static final String APP_STORE_KEY = "appStoreKey";
		public static final String HIDE_APP_RATING = "hideAppRating";
		public static final String LAYOUT = "layout";
		public static final String ICON = "icon";
		public static final String CONTENT_HREF = "contentHref";
		public static final String MIN_CLIENT_VERSION = "minClientVersion";
		public static final String LATEST_CLIENT_VERSION = "latestClientVersion";
		public static final String UPGRADE_CLIENT_URL = "upgradeClientUrl";
		public static final String ORDINAL = "_ordinal";
		public static final String HAS_SHOWN = "hasShown";
		public static final String HREF = "href";
		public static final String PARENT = "_parent";
		public static final String DEVICETYPE = "deviceType";
		public static final String MORE = "more";
		public static final String TOP = "top";
		public static final String BOTTOM = "bottom";
		/**
		 * Top-level keys of the ad network response; the ad network task treats specialPlacements
		 * as optional and sectionPlacements as required.
		 */
		public static final String SPECIAL_PLACEMENTS = "specialPlacements";
		public static final String SECTION_PLACEMENTS = "sectionPlacements";
		public static final String SHOW_DATE = "showDate";
		public static final String INBOX = "inbox";
		public static final String ITEMS_ON_COVER = "itemsOnCover";
		public static final String ITEMS_ON_MORE = "itemsOnMore";
		public static final String SHARE = "share";
		public static final String SOURCE_TYPE = "source_type";
		public static final String SOURCE_PARAM = "source_param";
	}
}
