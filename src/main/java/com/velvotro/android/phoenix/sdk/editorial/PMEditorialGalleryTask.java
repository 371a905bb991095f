/*
 * Downloads one gallery resource in the background, maps the JSON to a gallery model with Jackson,
 * saves it, and reports the outcome on the UI thread. The three-argument execute stores the URL,
 * context and callback before it starts the task, so it must be the entry point, and an AsyncTask
 * can be run only once.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialGalleryItem;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class PMEditorialGalleryTask extends AsyncTask<Void, Void, Boolean> {
	private String _resourceUrl;
	private Context _context;
	private EditorialCallback _callback;
	
	public void execute (Context context, String resourceURL, EditorialCallback callback) {
		_resourceUrl = resourceURL;
		_context = context;
		_callback = callback;
		this.execute ();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Starts false, so any exception while fetching, parsing or saving ends as a failed
		// download.
		Boolean b = false;
		
		try {
			InputStream response = PMNetworkUtils.networkGetJSON(_resourceUrl);
			PMEditorialGalleryItem gallery = parseGallery (response);
			gallery.save(_context);
			b =  true;
		} 
		
		catch (Exception e) {
			PMLog.e ("PMEditorialGalleryTask/doInBackground: Failed to retrieve editorial gallery -> " + _resourceUrl, e);
		}
		
		return b;
	}
	
	@Override
	protected void onPostExecute (Boolean res) {
		if (res) {
			_callback.onSuccessfulDownload(_resourceUrl);
		}
		
		else {
			_callback.onFailedDownload(_resourceUrl);
		}
	}
	
	
	/**
	 * Builds a fresh ObjectMapper for each call and maps the whole stream to one gallery item.
	 */
	public PMEditorialGalleryItem parseGallery (InputStream json) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper ();
	    return mapper.readValue(json, PMEditorialGalleryItem.class);
	}
}
