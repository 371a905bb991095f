/*
 * Downloads a JSON sitemap on a background thread, stores it in the config database, deletes
 * sections it no longer lists, and reports the outcome through a ConfigCallback on the UI thread.
 * execute stores the context, URL, callback and database adapter in fields before starting the
 * task, and doInBackground and onPostExecute read them from there. doInBackground fetches, takes a
 * snapshot of the current section IDs, parses and saves, then culls; any exception makes it return
 * false.
 */
package com.velvotro.android.phoenix.sdk.config;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.sdk.config.models.PMConfigSitemapTree;
import com.velvotro.android.phoenix.utility.PMConstants;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public class PMConfigSitemapTask extends AsyncTask<Void, Void, Boolean> {

  private Context _context;
  private String _sitemapUrl;
  private ConfigCallback _callback;
  private PMDatabaseAdapter _db;
  
  /**
   * Call this rather than the inherited execute(Void...), which would leave the fields null; the
   * adapter is taken from the PolarConfigEngine singleton at call time.
   */
  public void execute(Context context, String sitemapUrl, ConfigCallback callback) {
    _context = context;
    _sitemapUrl = sitemapUrl;
    _callback = callback;
    _db = PolarConfigEngine.getInstance().getDBAdapter();

    execute();
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    try {
      // First download the latest version of the sitemap
      InputStream response = PMNetworkUtils.networkGetJSON(_sitemapUrl);

      // Then save all current section IDs
      Set<Integer> currentSections = getCurrentSectionIds();
      
      // Now parse (and save) the new sitemap
      PMConfigSitemapTree sitemapTree = parseSitemap(response);
      // The ID set read before parsing is handed to save, and whatever IDs are still in it
      // afterwards are what cullSections deletes, so the snapshot must be taken before save writes
      // the new sections.
      sitemapTree.save(_context, currentSections);

      // Cull any content that the sitemap no longer refers to
      if (currentSections.size() != 0)
        cullSections(currentSections);
    }
    catch (Exception e) {
      // Network, parse and database failures all end here, so the callback cannot tell which step
      // failed.
      PMLog.e("PMConfigSitemapTask/doInBackground: Unable to fetch sitemap!", e);
      return false;
    }

    return true;
  }

  @Override
  protected void onPostExecute(Boolean res) {
    // Runs on the UI thread after doInBackground, and both outcomes pass back the URL that was
    // requested.
    if (res) {
      _callback.onSuccessfulDownload(_sitemapUrl);
    }
    else {
      _callback.onFailedDownload(_sitemapUrl);
    }
  }

  private PMConfigSitemapTree parseSitemap(InputStream json) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(json, PMConfigSitemapTree.class);
  }

  /**
   * Returns IDs in the order the query yields them; a null cursor gives an empty set, which makes
   * doInBackground skip culling.
   */
  private Set<Integer> getCurrentSectionIds()  {
    Set<Integer> currentIDList = new LinkedHashSet<Integer>();
    Cursor currentSections = _db.query(_context.getString(R.sqlquery.ConfigSelectAllSections), null);

    // Make sure that the cursor is non-null
    if (currentSections != null) {
      for (int i = 0; i < currentSections.getCount(); ++i) {
        int id = currentSections.getInt(0);
        currentIDList.add(id);
        currentSections.moveToNext();
      }
  
      // Close the database cursor
      currentSections.close();
    }

    return currentIDList;
  }

  /**
   * For each ID, reads the section's href before deleting the row, then broadcasts all the hrefs
   * it collected in one Intent under the extra "sectionHrefs"; an ID whose query returns null is
   * still deleted but adds no href.
   */
  private void cullSections(Set<Integer> sectionsToBeCulled) throws Exception {

    ArrayList<String> contentHrefs = new ArrayList<String>();
    
    // Remove any left over section IDs
    for (Integer sectionId : sectionsToBeCulled) {
      Cursor section = _db.query(_context.getString(R.sqlquery.ConfigSelectSection),
          new String[] { Integer.toString(sectionId) });
      if (section != null) {
        contentHrefs.add(section.getString(section.getColumnIndex("href")));
        section.close();
      }
      _db.delete(PMConfigDBConfig.tableNameConsts.SECTION_MODEL_TABLE, "_id = ?",
          new String[] {
            Integer.toString(sectionId)
          });
    }

    // Now notify the editorial models of what we culled
    Intent sitemapCulled = new Intent(PMConstants.eventFilters.CONFIG_TO_EDITORIAL_SECTION_CULL);
    String[] contentHrefArray = contentHrefs.toArray(new String[contentHrefs.size()]);
    sitemapCulled.putExtra("sectionHrefs", contentHrefArray);
    _context.sendBroadcast(sitemapCulled);
  
  }

}
