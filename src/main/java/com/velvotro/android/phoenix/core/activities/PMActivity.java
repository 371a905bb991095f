/*
 * Base activity with two alert dialogs that its subclasses can show: a plain network-error notice
 * and a blocking update prompt.
 */
package com.velvotro.android.phoenix.core.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.velvotro.android.pfwfantasylite.R;

/**
 * Base of the app's screens: the dialogs that any screen may need to show.
 */
public class PMActivity extends Activity {

	public void showNetworkErrorDialog() {
		// With a null listener, the OK button only closes the dialog.
		new AlertDialog.Builder(this).setMessage(R.string.network_error).setPositiveButton(R.string.ok, null).show();
	}

	/**
	 * Tells that an update is required; its button opens the store page at marketUrl.
	 */
	public void showUpdateDialog(final String marketUrl) {
		// Not cancelable, so the back key can't close it and the update button is the only way
		// out.
		new AlertDialog.Builder(this).setMessage(R.string.update_required).setCancelable(false)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// marketUrl is parsed as given, and whatever activity handles that URI
						// opens it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
					}
				}).show();
	}
}
