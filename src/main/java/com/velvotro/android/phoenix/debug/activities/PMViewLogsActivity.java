/*
 * Debug screen that joins the app information and the event log entries into one HTML page, adds
 * the debug stylesheet and shows the result in a WebView.
 */
package com.velvotro.android.phoenix.debug.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMHtmlGenerator;

import java.util.Vector;

/**
 * Shows the app information and the device event log, newest first, in a WebView.
 */
public class PMViewLogsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Vector<String> logVec = PMLog.getEventLog();
		StringBuilder logs = new StringBuilder();
		// Walks the log from its end, so the last entry added appears first.
		for (int i = logVec.size() - 1; i >= 0; i--)
			logs.append(logVec.get(i));

		String html = "<html><head></head><body><div class=\"wrapper\">" + PMLog.getAppInformation() + logs
				+ "</div></body></html>";
		html = PMHtmlGenerator.injectCSStoHtml(html, new StringBuffer(getText(R.string.debug_css)));

		WebView web = new WebView(this);
		// With no base URL, relative links in the page have nothing to resolve against.
		web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		setContentView(web);
	}
}
