/*
 * Immutable copy of one driver row, read once from a cursor so that the cursor can be closed right
 * after. The getters hand back the stored values unchanged.
 */
package com.velvotro.android.phoenix.models;

import android.database.Cursor;

/**
 * How a section gets and shows its content: one row of config::driver.
 */
public class PMDriver {
	private final String _type;
	private final String _layout;
	private final boolean _showDate;
	private final int _itemsOnCover;
	private final String _contentHref;
	private final String _sourceType;
	private final String _sourceParam;
	private final String _url;

	/**
	 * Reads the row the cursor is on, and moving or closing the cursor stays with the caller.
	 */
	public PMDriver(Cursor row) {
		_type = row.getString(row.getColumnIndex("type"));
		_layout = row.getString(row.getColumnIndex("layout"));
		// Any nonzero integer counts as true.
		_showDate = row.getInt(row.getColumnIndex("showDate")) != 0;
		// EditorialCursorAdapter shows only this many items until showMore is called.
		_itemsOnCover = row.getInt(row.getColumnIndex("itemsOnCover"));
		_contentHref = row.getString(row.getColumnIndex("contentHref"));
		_sourceType = row.getString(row.getColumnIndex("source_type"));
		_sourceParam = row.getString(row.getColumnIndex("source_param"));
		_url = row.getString(row.getColumnIndex("url"));
	}

	/** One of the PMConfigConstants.driverTypes strings. */
	public String getType() {
		return _type;
	}

	public String getLayout() {
		return _layout;
	}

	public boolean getShowDate() {
		return _showDate;
	}

	public int getItemsOnCover() {
		return _itemsOnCover;
	}

	public String getContentHref() {
		return _contentHref;
	}

	public String getSourceType() {
		return _sourceType;
	}

	public String getSourceParam() {
		return _sourceParam;
	}

	public String getUrl() {
		return _url;
	}
}
