/*
 * Lets a config task report, on completion, whether fetching a URL worked; the tasks shown call
 * exactly one of these methods and pass back the URL they requested.
 */
package com.velvotro.android.phoenix.sdk.config;

public interface ConfigCallback {
	/**
	 * Called on network callback with config URL to an existing Config JSON object
	 * @param configURL
	 */
	public void onSuccessfulDownload(String configURL);
	
	/**
	 * Called on network callback with config URL of un-availability of JSON object 
	 * at that point in time.
	 * @param configURL
	 */
	public void onFailedDownload(String configURL);
}
