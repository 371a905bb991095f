/*
 * Reports the outcome of one editorial download, keyed by the requested resource URL.
 */
package com.velvotro.android.phoenix.sdk.editorial;

public interface EditorialCallback {
	public void onSuccessfulDownload (String resourceUrl);
	public void onFailedDownload (String resourceUrl);
}
