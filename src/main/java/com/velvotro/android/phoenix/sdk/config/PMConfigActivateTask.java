/*
 * Builds a JSON activation request describing the device, app, carrier and user, posts it to an
 * activation URL on a background thread, and stores the uid that comes back. The three-argument
 * execute is the entry point: it fills the fields and builds the request on the calling thread
 * before starting the AsyncTask, so doInBackground only reads state that is already set.
 * doInBackground posts the request and hands the response stream to parseActivation, which writes
 * the uid to the shared config preferences and to PMLog.SUB_HASH. onPostExecute then reports
 * success or failure to the callback on the main thread.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;

import com.velvotro.android.phoenix.utility.PMAppInfo;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.utility.PMStringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.engine.util.InternetDateFormat;

public class PMConfigActivateTask extends AsyncTask<Void, Void, Boolean> {
	private String _activateUrl;
	private ConfigCallback _callback;
	private Context _context;
	/**
	 * Built once in execute; it is null when generateActivationRequest hit a JSONException, and
	 * doInBackground passes it along unchanged.
	 */
	private JSONObject _request;
	
	/**
	 * Executes a call to fetch activation credentials.
	 * @param context The caller's context - used for retrieving Android OS-level information
	 * @param activateUrl The URL to fetch activation credentials
	 * @param callback The callback method to execute on completion.
	 */
	public void execute(Context context, String activateUrl, ConfigCallback callback) {
		_context = context;
		_activateUrl = activateUrl;
		_callback = callback;
		
		// Built before execute() is called, so the device lookups, which read system services and
		// may write preferences, run on the caller's thread and not in doInBackground.
		_request = generateActivationRequest();
		
		// Starts the AsyncTask; an AsyncTask instance can run only once, so each activation needs
		// a new PMConfigActivateTask.
		execute();
	}
	
	/*
	 * Generates a UUID and returns a hash of that generated UUID
	 */
	private String generateUUID() {
		UUID uuid = UUID.randomUUID();
		// The random UUID string is hashed, so the value that gets stored is the hash output and
		// not the raw UUID text.
		return PMStringHelper.generateHashFromString(uuid.toString());
	}
	
	/*
	 * Returns the device ID - 1st generated from phone, then from Android OS, then from device
	 */
	private String getDeviceID() {
		TelephonyManager teleManager = (TelephonyManager)
			_context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID;
		
        // Fallback order is telephony device id, then ANDROID_ID, then Wi-Fi MAC, then a persisted
        // random UUID; each result carries a prefix naming its source, e.g. a MAC address yields
        // "mac:" followed by the address.
        if (teleManager.getDeviceId() != null) {
        	deviceID = "id:"+teleManager.getDeviceId();
        } else if (Secure.getString(_context.getContentResolver(), Secure.ANDROID_ID) != null) {
        	deviceID = "aid:" + Secure.getString(_context.getContentResolver(), Secure.ANDROID_ID);
        } else {
        	WifiManager wifi = (WifiManager)
        		_context.getSystemService(Context.WIFI_SERVICE);
        	WifiInfo info = wifi.getConnectionInfo( );
        	
        	if (info.getMacAddress() != null) {
        		deviceID = "mac:" + info.getMacAddress();
        	} else {
        		SharedPreferences configPrefs = _context.getSharedPreferences(PMConfigConstants.CONFIG_PREFS, Context.MODE_PRIVATE);
			
        		// Reuses a UUID saved by an earlier run so this last-resort ID stays the same
        		// across launches; a new one is generated only when none is stored.
        		String uuid = configPrefs.getString(PMConfigConstants.modelAttributes.UUID, null);
        		if (uuid == null) {
        			uuid = generateUUID();
        		}
			
        		deviceID = "uuid:" + uuid;
			
        		// Writes the UUID back every time, even when it was just read; commit() is
        		// synchronous, so the value is saved before this method returns.
        		SharedPreferences.Editor editor = configPrefs.edit();
        		editor.putString(PMConfigConstants.modelAttributes.UUID, uuid);
        		editor.commit();
        	}
        }
        
        return deviceID;
	}
	
	/*
	 * Generates the JSON activation request object to send
	 */
	private JSONObject generateActivationRequest() {
		JSONObject request = new JSONObject();
		
		// The current time is sent as first_open; it is taken fresh each time a request is built
		// and is not stored anywhere.
		InternetDateFormat timeObj = new InternetDateFormat(System.currentTimeMillis());
		try {
			JSONObject discovery = new JSONObject();
			discovery.put(PMConfigConstants.modelAttributes.SOURCE, "market");
			discovery.put(PMConfigConstants.modelAttributes.FIRST_OPEN, timeObj.toString());
		
			JSONObject device = new JSONObject();
			device.put(PMConfigConstants.modelAttributes.MANUFACTURER, Build.MANUFACTURER);
			device.put(PMConfigConstants.modelAttributes.MODEL, Build.MODEL);
			device.put(PMConfigConstants.modelAttributes.OS_VERSION, Build.VERSION.RELEASE);
			device.put(PMConfigConstants.modelAttributes.ID, getDeviceID());
		
			JSONObject app = new JSONObject();
			// The app version sent is the config API version constant, not the package version of
			// the app.
			app.put(PMConfigConstants.modelAttributes.VERSION, PMConfigConstants.CONFIG_VERSION);
		
			JSONObject location = new JSONObject();
			location.put(PMConfigConstants.modelAttributes.MCC, PMAppInfo.getInstance().getMCC());
			location.put(PMConfigConstants.modelAttributes.SID, PMAppInfo.getInstance().getSID());
			location.put(PMConfigConstants.modelAttributes.MNC, PMAppInfo.getInstance().getMNC());
			// The carrier field is filled from Build.BRAND, the device brand, not from the network
			// operator.
			location.put(PMConfigConstants.modelAttributes.CARRIER, Build.BRAND);
		
			JSONObject user = new JSONObject();
			user.put(PMConfigConstants.modelAttributes.PHONE_NUMBER, PMAppInfo.getInstance().getPhoneNumber());
			
			request.put(PMConfigConstants.modelAttributes.DISCOVERY, discovery);
			request.put(PMConfigConstants.modelAttributes.DEVICE, device);
			request.put(PMConfigConstants.modelAttributes.APP, app);
			request.put(PMConfigConstants.modelAttributes.LOCATION, location);
			request.put(PMConfigConstants.modelAttributes.USER, user);
		}
		catch (JSONException e) {
			PMLog.e("PMConfigActivateTask/generateActivationRequest: Unable to generate a request for activation!", e);
			e.printStackTrace();
			// Any failed put discards the whole request, so _request is either complete or null,
			// never half-filled.
			request = null;
		}
		
		return request;
	}
	
	/*
	 * Executes activation HTTP POST call
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean b;
		try {
			// The response stream goes straight to parseActivation; any exception from the network
			// call or the parse, including a ClassCastException for a non-string uid, turns into
			// false.
			InputStream response = PMNetworkUtils.networkPost(_activateUrl, _request);
			parseActivation(response);
			
			b = true;
		}
		catch (Exception e) {
			PMLog.e("PMConfigActivateTask/doInBackground: Unable to activate!", e);
			b = false;
		}
		
		return b;
	}
	
	@Override
	protected void onPostExecute(Boolean res) {	
		// Runs on the main thread; res is never null because doInBackground always returns true or
		// false, so unboxing cannot fail.
		if (res) {
			_callback.onSuccessfulDownload(_activateUrl);
		}
		else {
			_callback.onFailedDownload(_activateUrl);
		}
	}
	
	/**
	 * Reads the whole response as a generic map; if uid is absent, the stored preference is
	 * removed (putString with null acts as a remove) and PMLog.SUB_HASH becomes null.
	 */
	public void parseActivation(InputStream json) 
			throws JsonParseException, JsonMappingException, IOException {
		// Use Jackson parsing to parse JSON data
		ObjectMapper mapper = new ObjectMapper();
		
		// Map JSON into HashMap Java Objects
		Map<String, Object> configJSON = 
		mapper.readValue(json, Map.class);
		
		// Get Application shared preferences to store configuration
		// information
		SharedPreferences appStorage = _context.getSharedPreferences(PMConfigConstants.CONFIG_PREFS, Context.MODE_PRIVATE);
		
		// Stores the activation uid in SharedPreferences
		SharedPreferences.Editor edit = appStorage.edit();
		edit.putString(PMConfigConstants.modelAttributes.UID, (String)configJSON.get(PMConfigConstants.modelAttributes.UID));
		edit.commit();
		
		// Also publishes the uid through the static PMLog.SUB_HASH, so later code in the same
		// process sees it without reading preferences.
		PMLog.SUB_HASH = (String)configJSON.get(PMConfigConstants.modelAttributes.UID);
	}
}
