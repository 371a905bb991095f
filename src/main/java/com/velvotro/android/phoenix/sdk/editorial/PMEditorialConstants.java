/*
 * Holds the string keys shared by the editorial models and database, and maps each content type
 * string to an integer code. The nested classes only group constants, while contentTypes is filled
 * once, at class load, by a static block that reads the types and typesRef values.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import java.util.Hashtable;

public class PMEditorialConstants {
	// Static URLS
	public static final String HOSTNAME = "http://editorial-host.example";
	
	// Content Types
	public static final class types {
		public final static String ARTICLE = "article";
		public final static String VIDEO = "video";
		public final static String GALLERY = "gallery";
	}
	
	// Attributes for parsing
	public static final class modelAttributes {
		public final static String LINK = "link";
		public final static String THUMB = "thumb";
		public final static String SUMMARY = "summary";
		public final static String TYPE = "type";
		public final static String ID = "id";
		public final static String TITLE = "title";
		public final static String HREF = "href";
		/**
		 * The update-time key is shortened to "ut", the same name the article, gallery and video
		 * tables use for that column.
		 */
		public final static String UPDATE_TIME = "ut"; 
		public final static String LENGTH = "length";
		public final static String META = "meta";
		public final static String PRIMARY_IMAGE = "primaryImage";
		public final static String ORDINAL = "ordinal";
		public final static String PUBDATE = "pubDate";
		public final static String READ = "read";
		/**
		 * "_id" is the spelling used as a column in the database tables, while ID above is the
		 * plain "id".
		 */
		public final static String _ID = "_id";

		public static final String POSITION = "position";
		public static final String NAME = "name";
		public static final String COMMENT = "comment";
		public static final String EMBED = "embed";
		public static final String RESOURCE_HREF = "resourceHref";
		public static final String SECTION_HREF = "sectionHref";
		public static final String ITEM_ID = "itemId";
		public static final String CAPTION = "caption";
		public static final String ATTRIBUTION = "attribution";
		public static final String PROCESSED_HREF = "processedHref";
		public static final String EMBED_ID = "embedId";
		public static final String MEDIA_HREF = "mediaHref";

		public static final String DATA = "data";
		public static final String VIDEO_RIGHT = "videoRight";
		public static final String AUTHOR = "author";
}


	
	//Content item types
	public final static class contentItemTypes {
		public final static String HTML = "html";
		public final static String IMAGE = "image";
		public final static String PLAIN = "plain";
		public final static String VIDEO = "video";
	}

	/**
	 * Looks up a type string's code: contentTypes.get("gallery") yields 3, and any string other
	 * than the three types yields null.
	 */
	public static final Hashtable<String, Integer> contentTypes = new Hashtable<String, Integer>();
	static {
		/** content types and databaseTypes **/
		contentTypes.put(types.ARTICLE, typesRef.ARTICLE);
		contentTypes.put(types.VIDEO, typesRef.VIDEO);
		contentTypes.put(types.GALLERY, typesRef.GALLERY);
	}
	
	/**
	 * These are compile-time int constants, so the static block above can read them even though
	 * this class is declared after it.
	 */
	public final static class typesRef {
		public final static int ARTICLE = 1;
		public final static int VIDEO = 2;
		public final static int GALLERY = 3;	
	}	
	
}
