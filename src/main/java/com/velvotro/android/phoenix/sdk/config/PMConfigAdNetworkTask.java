/*
 * Downloads the ad network configuration as JSON and syncs it into local config tables: special
 * placements keyed by name, section placements keyed by sectionId plus location, ad drivers, and
 * driver keywords. doInBackground first snapshots the keys currently stored, then parseAdNetwork
 * upserts every placement and driver in the response and strikes each one it sees from the
 * snapshot lists. Whatever remains in those lists is deleted by removeOldModels, so the placement
 * and driver tables end up matching the response. All database access goes through the shared
 * PolarConfigEngine adapter, and the outcome reaches the ConfigCallback in onPostExecute.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PMConfigAdNetworkTask extends AsyncTask<Void, Void, Boolean> {
	private ConfigCallback _callback;
	private String _networkUrl;
	private Context _context;
	
	/**
	 * Executes a call to fetch the ad network
	 * @param context The caller's context
	 * @param networkUrl The URL to fetch ad network information 
	 * @param callback The callback method to execute on completion of async task
	 */
	public void execute(Context context, String networkUrl, ConfigCallback callback) {
		_callback = callback;
		_networkUrl = networkUrl;
		_context = context;
		
		// Only this overload sets the fields, so the task must be started through it and never
		// through the bare execute().
		execute();
	}
	
	/*
	 * Executes HTTP GET to grab the ad network settings.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			// A download failure throws here, before any table is read or written.
			InputStream response = PMNetworkUtils.networkGetJSON(_networkUrl);
			
			// Generate old lists for removing old models
			List<String> oldSpecialPlacements = getSpecialPlacements();
			List<Map<String,String>> oldSectionPlacements = getSectionPlacements();
			List<Integer> oldDrivers = getAdDrivers();
			
			// Parse the new configuration
			parseAdNetwork(PMStringHelper.inputStreamToString(response), oldSpecialPlacements, oldSectionPlacements, oldDrivers);
		}
		catch (Exception e) {
			PMLog.e("PMConfigAdNetworkTask/doInBackground: Unable to fetch ad network!", e);
			// Any network, database or JSON failure, such as a missing sectionPlacements object,
			// is reported to the callback as a failed download.
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean res) {
		// Runs on the main thread with the boolean doInBackground returned.
		if (res) {
			_callback.onSuccessfulDownload(_networkUrl);
		}
		else {
			_callback.onFailedDownload(_networkUrl);
		}
	}
	
	/*
	 * Fetches all special placement names in table.
	 * This list is used to check to see which records in the config table need to be deleted (cleared out old config)
	 */
	private List<String> getSpecialPlacements() {
		// Collects one name per special placement row; parseAdNetwork removes the names it still
		// sees, and removeOldModels deletes the rest.
		List<String> oldPlacements = new ArrayList<String>();

		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllSpecialPlacements), new String[0]);
			
		if (results != null) {
			// The column is looked up by name, so the column order of the SQL query does not
			// matter.
			int nameIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.NAME);

			for (int i = 0; i < results.getCount(); i++) {
				String name = results.getString(nameIndex);
				oldPlacements.add(name);
				results.moveToNext();
			}
			results.close();
		}
		
		return oldPlacements;
	}
	
	/*
	 * Fetches all section placement names in table.
	 * This list is used to check to see which records in the config table need to be deleted (cleared out old config)
	 */
	private List<Map<String,String>> getSectionPlacements() {
		// Each old row becomes a two-entry map so it can later be matched with List.contains,
		// which relies on HashMap value equality over sectionId and location.
		List<Map<String,String>> oldPlacements = new ArrayList<Map<String,String>>();
		
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllSectionPlacements), new String[0]);
			
		if (results != null) {
			int sectionIdIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.SECTION_ID);
			int locationIndex = results.getColumnIndex(PMConfigConstants.modelAttributes.LOCATION);

			for (int i = 0; i < results.getCount(); i++) {
				String sectionId = results.getString(sectionIdIndex);
				String location = results.getString(locationIndex);
				
				Map<String,String> hash = new HashMap<String,String>();
				hash.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				hash.put(PMConfigConstants.modelAttributes.LOCATION, location);
				
				oldPlacements.add(hash);
				results.moveToNext();
			}
			results.close();
		}

		return oldPlacements;
	}
	
	/*
	 * Fetches all ad drivers in table.
	 * This list is used to check to see which records in the config table need to be deleted (cleared out old config)
	 */
	private List<Integer> getAdDrivers() {
		// Drivers are tracked by _id; parseAdDriver removes each _id it updates, so only the
		// drivers not seen in the response stay in the list.
		List<Integer> oldDrivers = new ArrayList<Integer>();
		
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		Cursor results = db.query(_context.getString(R.sqlquery.ConfigAllAdDrivers), new String[0]);
			
		if (results != null) {
			int _idIndex = results.getColumnIndex(PMConfigConstants.modelAttributes._ID);

			for (int i = 0; i < results.getCount(); i++) {
				Integer _id = results.getInt(_idIndex);
				oldDrivers.add(_id);
				results.moveToNext();
			}
			results.close();
		}
		
		return oldDrivers;
	}
	
	/**
	 * Parses the JSON response of the special placements and section placements
	 * @param jsonStr JSON string to parse
	 * @param oldSpecialPlacements List of old special placements to delete (records to delete)
	 * @param oldSectionPlacements List of old section placements to delete (records to delete)
	 * @param oldDrivers List of old drivers (records to delete)
	 * @throws JSONException Arising from invalid JSON model when parsing
	 */
	private void parseAdNetwork(String jsonStr, List<String> oldSpecialPlacements, List<Map<String,String>> oldSectionPlacements, List<Integer> oldDrivers) throws JSONException {
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		JSONObject json = new JSONObject(jsonStr);
		
		// optJSONObject makes the specialPlacements block optional; if it is absent, every old
		// special placement stays in the delete list and is removed.
		JSONObject specialPlacementsObj = json.optJSONObject(PMConfigConstants.modelAttributes.SPECIAL_PLACEMENTS);
		
		// Handling special placements
		if (specialPlacementsObj != null) {
			Iterator<String> nameIterator = specialPlacementsObj.keys();
		
			while (nameIterator.hasNext()) {
				String name = nameIterator.next();
				JSONObject placement = specialPlacementsObj.getJSONObject(name);
			
				// Parsing ad driver
				long driverId = parseAdDriver(null, null, name, placement, oldDrivers);
			
				ContentValues specialPlacement = new ContentValues();
				specialPlacement.put(PMConfigConstants.modelAttributes.NAME, name);
				specialPlacement.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
			
				// Update ad data if it exists, insert new record if does not exist
				if (db.insert("config::ad::specialPlacements", specialPlacement) < 0) {
					db.update("config::ad::specialPlacements", specialPlacement, "name = ?", new String[] { name });
				}
			
				// Remove the key from the list since it is up to date
				if (oldSpecialPlacements.contains(name)) {
					// remove(Object) drops the first match; names are JSON object keys, so each
					// appears at most once in the response.
					oldSpecialPlacements.remove(name);
				}
			}
		}
		
		// getJSONObject makes sectionPlacements mandatory: a response without it throws after the
		// special placements have already been written, and removeOldModels never runs.
		JSONObject sectionPlacements = json.getJSONObject(PMConfigConstants.modelAttributes.SECTION_PLACEMENTS);
		
		// Handling section placements
		Iterator<String> sectionIterator = sectionPlacements.keys();
		
		while (sectionIterator.hasNext()) {
			String sectionId = sectionIterator.next();
			JSONObject placement = sectionPlacements.getJSONObject(sectionId);
			
			// Each section object maps location keys to driver definitions, giving one placement
			// row per section and location pair.
			Iterator<String> locationIterator = placement.keys();
			
			while (locationIterator.hasNext()) {
				String location = locationIterator.next();
				JSONObject locationObj = placement.optJSONObject(location);
				
				// Parsing ad driver
				long driverId = parseAdDriver(sectionId, location, null, locationObj, oldDrivers);
				
				ContentValues sectionPlacement = new ContentValues();
				sectionPlacement.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				sectionPlacement.put(PMConfigConstants.modelAttributes.LOCATION, location);				
				sectionPlacement.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
				
				// Update ad data if it exists, insert new record if does not exist
				if (db.insert("config::ad::sectionPlacements", sectionPlacement) < 0) {
					db.update("config::ad::sectionPlacements", sectionPlacement, "sectionId = ? AND location = ?", new String[] { sectionId, location });
				}
				
				// Remove the compound key from the list
				Map<String,String> hash = new HashMap<String,String>();
				hash.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
				hash.put(PMConfigConstants.modelAttributes.LOCATION, location);
				
				if (oldSectionPlacements.contains(hash)) {
					oldSectionPlacements.remove(hash);
				}
			}
		}
		
		// Runs only after both blocks have parsed, so what is left in the three lists is exactly
		// the rows not seen in this response.
		removeOldModels(oldSpecialPlacements, oldSectionPlacements, oldDrivers);
	}
	
	/*
	 * Parses the ad driver JSON definition, which may include keywords and inserts into the keywords table.
	 * Updates the driver record if it exists, otherwise inserts it.
	 * Returns the driver ID record for inserting into the special placements table or section placements table.
	 */
	private long parseAdDriver(String sectionId, String location, String name, JSONObject json, List<Integer> oldDrivers) throws JSONException {
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
		
		boolean hasKeywords = false;
		
		// A keywords array sets hasKeywords even when it is empty.
		JSONArray keywords = json.optJSONArray(PMConfigConstants.modelAttributes.KEYWORDS);
		
		if (keywords != null) {
			hasKeywords = true;
		}
		
		ContentValues driver = new ContentValues();
		driver.put(PMConfigConstants.modelAttributes.SECTION_ID, sectionId);
		driver.put(PMConfigConstants.modelAttributes.LOCATION, location);
		driver.put(PMConfigConstants.modelAttributes.NAME, name);
		// type is required because getString throws if it is missing; site, zone, adUnitId and key
		// are optional through optString.
		driver.put(PMConfigConstants.modelAttributes.TYPE, json.getString(PMConfigConstants.modelAttributes.TYPE));
		driver.put(PMConfigConstants.modelAttributes.SITE, json.optString(PMConfigConstants.modelAttributes.SITE));
		driver.put(PMConfigConstants.modelAttributes.ZONE, json.optString(PMConfigConstants.modelAttributes.ZONE)); 
		driver.put(PMConfigConstants.modelAttributes.AD_UNIT_ID, json.optString(PMConfigConstants.modelAttributes.AD_UNIT_ID));
		driver.put(PMConfigConstants.modelAttributes.KEY, json.optString(PMConfigConstants.modelAttributes.KEY));
		driver.put(PMConfigConstants.modelAttributes.HAS_KEYWORDS, hasKeywords);
		
		// Query the driver table for the special placements or section placements
		Cursor results;
		
		// A null name means a section placement, so the lookup is by sectionId and location;
		// otherwise it is by special placement name.
		if (name == null) {
			results = db.query(_context.getString(R.sqlquery.ConfigGetSectionAdDrivers), new String[] { sectionId, location });
		}
		else {
			results = db.query(_context.getString(R.sqlquery.ConfigGetSpecialAdDrivers), new String[] { name });	
		}
		
		long driverId;
		
		// If ad driver exists, then update, else insert
		if (results != null) {
			// For an existing driver the _id is reused, so placements keep pointing at the same
			// row after the update.
			int _idIndex = results.getColumnIndex(PMConfigConstants.modelAttributes._ID);
			Integer _id = results.getInt(_idIndex);
			
			db.update("config::ad::driver", driver, "_id = ?", new String[] { _id.toString() });
			driverId = _id;
			//Since we know we have this one, we need to remove it from the list which is passed in
			if(oldDrivers.contains(_id)){
				// _id is an Integer, so this calls remove(Object) and removes the value; passing
				// an int would remove by index instead.
				oldDrivers.remove(_id);
			}
			results.close();
		}
		else {
			// For a new driver, the row id returned by insert becomes driverId for the placement
			// row and for the keyword rows.
			driverId = db.insert("config::ad::driver", driver);
		}
		
		// Update keywords
		// Insert each keyword in the keywords array, or update it if it already exists
		if (hasKeywords) {
			// Each keyword is upserted against the driverId and keyword pair, the same
			// insert-then-update way as placements.
			for (int i = 0; i < keywords.length(); i++) {
				String keyword = keywords.optString(i);
				
				ContentValues keywordValues = new ContentValues();
				keywordValues.put(PMConfigConstants.modelAttributes.DRIVER_ID, driverId);
				keywordValues.put(PMConfigConstants.modelAttributes.KEYWORD, keyword);
				
				if (db.insert("config::ad::keyword", keywordValues) < 0) {
					db.update("config::ad::keyword", keywordValues, "driverId = ? AND keyword = ?", new String[] { Long.toString(driverId), keyword });
				}
				
				// TODO also need to remove keywords if there is one that is not already in table
				
			}
			
			// TODO what if there is a keyword in table still but not in array?  Should delete
		}
		
		// The caller stores this id in the driverId column of the placement row.
		return driverId;
	}
	
	/**
	 * Deletes, one row at a time, every special placement, section placement and driver left over
	 * in the lists after parsing.
	 */
	private void removeOldModels(List<String> specialPlacements, List<Map<String,String>> sectionPlacements, List<Integer> oldDrivers){
		PMDatabaseAdapter db = PolarConfigEngine.getInstance().getDBAdapter();
	
		for (String key : specialPlacements) {
			db.delete("config::ad::specialPlacements", "name = ?", new String[] {key});
		}
		
		for (Map<String,String> sectionKeys : sectionPlacements) {
			String sectionId = sectionKeys.get(PMConfigConstants.modelAttributes.SECTION_ID);
			String location = sectionKeys.get(PMConfigConstants.modelAttributes.LOCATION);
			
			// Section placements are deleted by both parts of their compound key, taken from the
			// snapshot map.
			db.delete("config::ad::sectionPlacements", "sectionId = ? AND location = ?", new String[] {sectionId, location});
		}
		
		for (Integer driverId : oldDrivers) {
			// Driver ids are converted to strings because the where arguments are a String array.
			db.delete("config::ad::driver", "_id = ?", new String[] {driverId.toString()});
		}
	}
}
