/*
 * Adds a style element to html text.
 */
package com.velvotro.android.phoenix.views.utility;

public class PMHtmlGenerator {
	/**
	 * Returns the html with the css in a style element at the end of its head (or at its start
	 * when it has no head).
	 */
	public static String injectCSStoHtml(String html, StringBuffer css) {
		String style = "<style type=\"text/css\">" + css + "</style>";
		// Finds the first "</head>", matching case exactly; "</HEAD>" counts as no head, so the
		// style then goes before everything.
		int headEnd = html.indexOf("</head>");
		if (headEnd < 0)
			return style + html;
		return html.substring(0, headEnd) + style + html.substring(headEnd);
	}
}
