/*
 * List adapter over a cursor of editorial items. It caps the visible rows at the driver's cover
 * count until showMore lifts the cap, and it fills each row's title, summary and optional date
 * from the current cursor row.
 */
package com.velvotro.android.phoenix.editorial.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.utility.PMStringHelper;

/**
 * The stored items of an editorial section: title, summary and, where the driver shows dates, the
 * date. Only the driver's itemsOnCover rows show until showMore.
 */
public class EditorialCursorAdapter extends CursorAdapter {
	private final PMDriver _driver;
	private boolean _showMore = false;

	public EditorialCursorAdapter(Context context, Cursor items, PMDriver driver) {
		super(context, items, false);
		_driver = driver;
	}

	/**
	 * Reads the cursor's real size, since getCount is overridden below.
	 */
	public int getAllCount() {
		return super.getCount();
	}

	@Override
	public int getCount() {
		// With 12 rows and itemsOnCover 5, the list shows 5; with 3 rows it shows 3; after
		// showMore it shows all 12. An itemsOnCover of 0 shows nothing until showMore is called.
		return _showMore ? getAllCount() : Math.min(getAllCount(), _driver.getItemsOnCover());
	}

	public void showMore() {
		_showMore = true;
		// Makes the list ask getCount again, so the new cap takes effect.
		notifyDataSetChanged();
	}

	public void hideMore() {
		_showMore = false;
		notifyDataSetChanged();
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.editorial_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndex("title")));
		((TextView) view.findViewById(R.id.summary)).setText(cursor.getString(cursor.getColumnIndex("summary")));
		TextView date = (TextView) view.findViewById(R.id.date);
		// Set both ways on every bind, because row views are reused.
		date.setVisibility(_driver.getShowDate() ? View.VISIBLE : View.GONE);
		if (_driver.getShowDate())
			date.setText(PMStringHelper.getDate(cursor.getString(cursor.getColumnIndex("pubDate")), false));
	}
}
