/*
 * Turns an article's JSON into rows of the editorial database. Jackson fills the public content
 * list from the "content" array and hands every other top-level property to setAttribute, which
 * collects them in one JSONObject. save then writes that object as the item's row and walks the
 * content list. For each object it writes a content row, an image-meta row when it has meta, and a
 * row per embed; the content index is written as the ordinal that ties a content row to its
 * embeds. Subclasses change only the table the item row goes to.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import android.content.ContentValues;
import android.content.Context;

import com.velvotro.android.phoenix.sdk.editorial.PMEditorialConstants.modelAttributes;
import com.velvotro.android.phoenix.sdk.editorial.PMEditorialDBConfig.tableNameConsts;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An article resource: the item's own attributes (id, title, summary, href, ...) and its content
 * objects (html, image, plain, video), each with its image meta and embeds.
 */
public class PMEditorialArticleItem {
	/**
	 * Every top-level property but content, as Jackson passed it; both the item row and the item
	 * id come from here.
	 */
	private final JSONObject _attributes = new JSONObject();

	@JsonProperty("content")
	public List<ContentObject> content = new ArrayList<ContentObject>();

	@JsonAnySetter
	public void setAttribute(String key, Object value) throws JSONException {
		_attributes.put(key, value);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ContentObject {
		@JsonProperty(modelAttributes.TYPE)
		public String type;
		@JsonProperty(modelAttributes.DATA)
		public String data;
		@JsonProperty(modelAttributes.HREF)
		public String href;
		@JsonProperty(modelAttributes.META)
		public Meta meta;
		@JsonProperty(modelAttributes.EMBED)
		public List<Embed> embed = new ArrayList<Embed>();
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Meta {
		@JsonProperty(modelAttributes.TITLE)
		public String title;
		@JsonProperty(modelAttributes.CAPTION)
		public String caption;
		@JsonProperty(modelAttributes.ATTRIBUTION)
		public String attribution;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Embed {
		@JsonProperty(modelAttributes.ID)
		public String id;
		@JsonProperty(modelAttributes.HREF)
		public String href;
	}

	protected String getTable() {
		return tableNameConsts.ARTICLE_TABLE;
	}

	/**
	 * Saves the item's row, then each content object with its image meta and embeds.
	 */
	public void save(Context context) {
		PolarEditorialEngine engine = PolarEditorialEngine.getInstance();
		engine.save(getTable(), engine.toRow(getTable(), _attributes));
		// Null when the JSON had no id, and then every child row below is written with a null item
		// id.
		String itemId = _attributes.optString(modelAttributes.ID, null);

		for (int ordinal = 0; ordinal < content.size(); ordinal++) {
			ContentObject object = content.get(ordinal);
			ContentValues row = new ContentValues();
			row.put(modelAttributes.ITEM_ID, itemId);
			// For example, the second content object gets ordinal 1, and each of its embeds is
			// written with ordinal 1 too.
			row.put(modelAttributes.ORDINAL, ordinal);
			row.put(modelAttributes.TYPE, object.type);
			row.put(modelAttributes.DATA, object.data);
			row.put(modelAttributes.HREF, object.href);
			engine.save(tableNameConsts.CONTENT_OBJECT_TABLE, row);

			if (object.meta != null) {
				ContentValues meta = new ContentValues();
				meta.put(modelAttributes.HREF, object.href);
				meta.put(modelAttributes.TITLE, object.meta.title);
				meta.put(modelAttributes.CAPTION, object.meta.caption);
				meta.put(modelAttributes.ATTRIBUTION, object.meta.attribution);
				// The image-meta row is keyed by the content's href and the item id; it carries no
				// ordinal.
				meta.put(modelAttributes._ID, itemId);
				engine.save(tableNameConsts.IMAGE_META_TABLE, meta);
			}

			for (Embed embed : object.embed) {
				ContentValues embedRow = new ContentValues();
				embedRow.put(modelAttributes.ITEM_ID, itemId);
				embedRow.put(modelAttributes.ORDINAL, ordinal);
				embedRow.put(modelAttributes.EMBED_ID, embed.id);
				embedRow.put(modelAttributes.HREF, embed.href);
				engine.save(tableNameConsts.EMBED_TABLE, embedRow);
			}
		}
	}
}
