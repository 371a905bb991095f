/*
 * One sitemap section built from its config row and its driver row; the driver type decides how
 * the section checks, loads and shows content. Twitter sections fetch tweets, and other feed
 * sections fetch editorial items, on a background task. Links finish at once, while containers
 * either finish at once when laid out as tabs or load every child and report once all have
 * answered. getAdView keeps the ad boxes it hands out by location, so that refreshAds can fill or
 * hide them from the config database.
 */
package com.velvotro.android.phoenix.models;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.core.activities.PMActivity;
import com.velvotro.android.phoenix.sdk.config.PMConfigConstants;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.EditorialCallback;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One section of the sitemap: a row of config::section with its driver. It loads its content
 * as its driver says, and keeps the ad boxes of its placements.
 */
public class PMSection {
	private final Context _context;
	private final int _id;
	private final String _name;
	private final String _href;
	private final PMDriver _driver;
	/**
	 * Set from the stored data when the section is built; only setHasContent changes it later, and
	 * loadSection never does.
	 */
	private boolean _hasContent;
	// Ad boxes by location (top, bottom), filled by refreshAds
	private final Hashtable<String, TextView> _adViews = new Hashtable<String, TextView>();

	/**
	 * Reads the section row at the cursor's position, then its driver row.
	 */
	public PMSection(Context context, Cursor row) {
		_context = context;
		_id = row.getInt(row.getColumnIndex("_id"));
		_name = row.getString(row.getColumnIndex("name"));
		_href = row.getString(row.getColumnIndex("href"));

		Cursor driverRow = getConfigDB().query(context.getString(R.sqlquery.ConfigSelectDriver),
				new String[] { Integer.toString(_id) });
		_driver = new PMDriver(driverRow);
		// Closed at once, because PMDriver has already copied the values it needs.
		driverRow.close();

		// The driver type must be a key of driverTypesRefs, since getDriverRef unboxes the lookup
		// result.
		switch (getDriverRef()) {
		case PMConfigConstants.driverTypesInt.TWITTER_DRIVER:
			_hasContent = PMTwitterDatabase.getInstance().hasTweets(_id);
			break;
		case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
		case PMConfigConstants.driverTypesInt.LINK_DRIVER:
			// These types are never checked against stored data, so they start without content.
			_hasContent = false;
			break;
		default:
			// Every other type is treated as an editorial feed, keyed by the section href.
			_hasContent = PolarEditorialEngine.getInstance().hasSectionItems(_href);
		}
	}

	private static PMDatabaseAdapter getConfigDB() {
		return PolarConfigEngine.getInstance().getDBAdapter();
	}

	private int getDriverRef() {
		return PMConfigConstants.driverTypesRefs.get(_driver.getType());
	}

	public int getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getHref() {
		return _href;
	}

	public PMDriver getDriver() {
		return _driver;
	}

	public boolean hasContent() {
		return _hasContent;
	}

	public void setHasContent(boolean hasContent) {
		_hasContent = hasContent;
	}

	/**
	 * The sections whose parent is this one, in their order.
	 */
	public List<PMSection> getChildren() {
		List<PMSection> children = new ArrayList<PMSection>();
		Cursor rows = getConfigDB().query(_context.getString(R.sqlquery.ConfigSelectChildSections),
				new String[] { Integer.toString(_id) });
		// A null cursor gives an empty list.
		if (rows != null) {
			do {
				// Each child runs its own driver query while this cursor is still open.
				children.add(new PMSection(_context, rows));
			} while (rows.moveToNext());
			rows.close();
		}
		return children;
	}

	/**
	 * Downloads what the section shows and tells the callback, on the UI thread, how it went.
	 * Links have nothing to download, nor do containers shown as tabs (each tab loads itself);
	 * other containers load all their children.
	 */
	public void loadSection(PMActivity activity, final EditorialCallback callback) {
		switch (getDriverRef()) {
		case PMConfigConstants.driverTypesInt.LINK_DRIVER:
			// Runs on the caller's thread before loadSection returns, not through a task.
			callback.onSuccessfulDownload(_href);
			return;
		case PMConfigConstants.driverTypesInt.CONTAINER_DRIVER:
			loadChildren(activity, callback);
			return;
		}
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Both fetches run on the task's worker thread, and fetchSectionFeed blocks on
					// the network.
					if (getDriverRef() == PMConfigConstants.driverTypesInt.TWITTER_DRIVER)
						PMTwitterDatabase.getInstance().fetchTweets(_id, _driver);
					else
						PolarEditorialEngine.getInstance().fetchSectionFeed(_href, _driver.getContentHref());
					return true;
				}
				catch (Exception e) {
					PMLog.e("PMSection/loadSection: Unable to load section -> " + _href, e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean res) {
				if (res)
					callback.onSuccessfulDownload(_href);
				else
					callback.onFailedDownload(_href);
			}
		}.execute();
	}

	private void loadChildren(PMActivity activity, final EditorialCallback callback) {
		final List<PMSection> children = getChildren();
		// A childless container would never get a child callback, so it reports at once, just as a
		// tab container does.
		if ("tabs".equals(_driver.getLayout()) || children.isEmpty()) {
			callback.onSuccessfulDownload(_href);
			return;
		}
		EditorialCallback childCallback = new EditorialCallback() {
			// Set to the full count before any child starts, so a child that answers inline during
			// the loop can't reach zero early.
			private int _pending = children.size();
			private boolean _failed = false;

			public void onSuccessfulDownload(String resourceUrl) {
				done();
			}

			public void onFailedDownload(String resourceUrl) {
				_failed = true;
				done();
			}

			private void done() {
				// The counter is unsynchronized, so every child callback must arrive on one
				// thread. Call loadSection from the UI thread, where both onPostExecute and inline
				// link answers land. Example with three children, one of them failing: the count
				// goes 3, 2, 1, 0, and only at 0 is a single onFailedDownload sent.
				if (--_pending > 0)
					return;
				if (_failed)
					callback.onFailedDownload(_href);
				else
					callback.onSuccessfulDownload(_href);
			}
		};
		for (PMSection child : children)
			child.loadSection(activity, childCallback);
	}

	/**
	 * A new ad box for a placement location, hidden until refreshAds finds an ad there.
	 */
	public View getAdView(String location) {
		TextView adView = new TextView(_context);
		adView.setGravity(Gravity.CENTER);
		adView.setPadding(10, 10, 10, 10);
		adView.setBackgroundResource(R.color.ad_box);
		adView.setTextColor(0xff000000);
		adView.setVisibility(View.GONE);
		// A later call for the same location replaces the stored box, so refreshAds fills only the
		// newest one.
		_adViews.put(location, adView);
		return adView;
	}

	/**
	 * Reloads the section's ad placements from the config database into its ad boxes.
	 */
	public void refreshAds() {
		// Hiding every box first keeps locations without an ad row hidden.
		for (TextView adView : _adViews.values())
			adView.setVisibility(View.GONE);
		Cursor ads = getConfigDB().query(_context.getString(R.sqlquery.ConfigSectionAds),
				new String[] { Integer.toString(_id) });
		if (ads == null)
			return;
		do {
			// Rows for locations that have no box are skipped.
			TextView adView = _adViews.get(ads.getString(ads.getColumnIndex("location")));
			if (adView != null) {
				adView.setText("Ad: " + ads.getString(ads.getColumnIndex("type"))
						+ " site " + ads.getString(ads.getColumnIndex("site"))
						+ " zone " + ads.getString(ads.getColumnIndex("zone"))
						+ " keywords " + ads.getString(ads.getColumnIndex("keywords")));
				adView.setVisibility(View.VISIBLE);
			}
		} while (ads.moveToNext());
		ads.close();
	}
}
