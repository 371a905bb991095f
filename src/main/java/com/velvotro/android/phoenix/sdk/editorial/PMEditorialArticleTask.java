package com.velvotro.android.phoenix.sdk.editorial;

import android.content.Context;
import android.os.AsyncTask;

import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.editorial.models.PMEditorialArticleItem;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Downloads one article resource, parses it with Jackson and saves it, then reports the result to
 * the callback on the UI thread.
 */
public class PMEditorialArticleTask extends AsyncTask<Void, Void, Boolean> {
	private String _resourceUrl;
	private Context _context;
	private EditorialCallback _callback;
	
	/**
	 * The fields are set before execute() starts the background work. An AsyncTask instance runs
	 * only once, so each download needs a new task.
	 */
	public void execute (Context context, String resourceURL, EditorialCallback callback) {
		_resourceUrl = resourceURL;
		_context = context;
		_callback = callback;
		
		this.execute ();
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean b = false;
		
		// Any failure to fetch, parse or save is logged and reported as a failed download, never
		// thrown.
		try {
			InputStream response = PMNetworkUtils.networkGetJSON(_resourceUrl);
			PMEditorialArticleItem article = parseArticle (response);
			article.save(_context);
			b =  true;
		} 
		
		catch (Exception e) {
			PMLog.e ("PMEditorialArticleTask/doInBackground: Error retrieving editorial article -> " + _resourceUrl, e);
		}
		
		return b;
	}
	
	@Override
	protected void onPostExecute (Boolean res) {
		// The callback is dereferenced without a check, so it must not be null.
		if (res) {
			_callback.onSuccessfulDownload(_resourceUrl);
		}
		
		else {
			_callback.onFailedDownload(_resourceUrl);
		}
	}
	
	/**
	 * An article resource is a representation of an article
	 * item where the content item is stored in a separate 
	 * resource.  This method is similar to the version in gallery.
	 * 
	 * @param json
	 *   Stream containing an articleJSON object
	 *   
	 * @return
	 *   A representation of an ArticleJSON object
	 *   
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 * @throws IOException
	 */
	public PMEditorialArticleItem parseArticle (InputStream json) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper ();
	    return mapper.readValue(json, PMEditorialArticleItem.class);
	}
}
