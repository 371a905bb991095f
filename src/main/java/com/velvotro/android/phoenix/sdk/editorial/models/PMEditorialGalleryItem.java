/*
 * Saves a gallery as it saves an article, but getTable sends the gallery's own row to the gallery
 * table; its content, meta and embed rows share the article's tables.
 */
package com.velvotro.android.phoenix.sdk.editorial.models;

import com.velvotro.android.phoenix.sdk.editorial.PMEditorialDBConfig.tableNameConsts;

/**
 * A gallery resource: stored as an article is, in the gallery table; its content objects are its
 * images.
 */
public class PMEditorialGalleryItem extends PMEditorialArticleItem {
	@Override
	protected String getTable() {
		return tableNameConsts.GALLERY_TABLE;
	}
}
