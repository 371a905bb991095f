/*
 * Removes section links when a broadcast arrives. Each href in the "sectionHrefs" string array
 * extra deletes its rows from the editorial section table through the engine's shared database
 * adapter.
 */
package com.velvotro.android.phoenix.sdk.editorial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

public class PMEditorialDeletionReceiver extends BroadcastReceiver {
	private String sectionHref;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String [] sectionHrefs = intent.getExtras().getStringArray("sectionHrefs");
		PMDatabaseAdapter db = PolarEditorialEngine.getInstance().getDBAdapter();
		
		for (int i = 0; i < sectionHrefs.length; i++) {
			sectionHref = sectionHrefs [i];
			db.delete(PMEditorialDBConfig.tableNameConsts.SECTION_TABLE, "sectionHref = ?", new String [] {sectionHref});
		}
	}
}
