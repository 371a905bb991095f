/*
 * Shows a list of debugging tools and dispatches each tap by matching the tapped label against the
 * string resources in DEBUG_OPTIONS. Two entries open other debug activities; two open an email
 * dialog whose send button starts a background task mailing either the in-memory log as HTML or
 * both databases as JSON; two open forms that save a new shortname or server URL to the
 * "runtimeStore" preferences and then wipe local data through resetAll; one broadcasts the
 * analytics action at once. The email dialog and its address field live in fields that the
 * background tasks read when they run.
 */
package com.velvotro.android.phoenix.debug.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.configuration.PMAppConfig;
import com.velvotro.android.phoenix.sdk.config.PMNetworkUtils;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.twitter.PMTwitterDatabase;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;
import com.velvotro.android.phoenix.utility.PMLog;
import com.velvotro.android.phoenix.views.utility.PMHtmlGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.json.JSONObject;

public class PMDebugActivity extends ListActivity
{	
	/**
	 * Order matters: onCreate builds the list labels from this array and onListItemClick maps a
	 * label back to an action by its index here.
	 */
	final static int[] DEBUG_OPTIONS = 
    {
        R.string.view_logs,
        R.string.search_databases,
        R.string.email_database,
        R.string.email_logs,
        R.string.change_shortname,
        R.string.force_analytics,
        R.string.change_url
    };
	
	//reference to either the dialog for changing server or changing the shortname
	private Dialog _changeServer;
	private Dialog _changeShortname;
	
	/**
	 * Option codes for displayEmailDialog; being constant ints, they serve as its switch cases.
	 */
	private final int EMAIL_DATABASE = 1;
	private final int EMAIL_LOGS = 2;
	/**
	 * Replaced each time an email dialog opens; a running email task reads the address from
	 * _emailAddressView and dismisses _emailDialogRef, so both refer to the most recently opened
	 * dialog.
	 */
	private Dialog _emailDialogRef;
	private EditText _emailAddressView;
	
	private PMDatabaseAdapter _configDB;
 	private PMDatabaseAdapter _editorialDB;
	private PolarEditorialEngine editorial = null;
	private PolarConfigEngine config = null;

	private EditText _serverUrl;
	private EditText _shortname;

	private LayoutInflater _inflater = null;
	private Context _context = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        _context = this;
        _inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        editorial = PolarEditorialEngine.getInstance();
        config = PolarConfigEngine.getInstance();

    	// Adapters are captured once here; resetAll and the database dump use these same
    	// instances.
    	_editorialDB = editorial.getDBAdapter();
    	_configDB = config.getDBAdapter();
        
        //setup list adapter
    	int numOptions = DEBUG_OPTIONS.length;
        String[] optionStrings = new String[numOptions];
        
        for (int i = 0; i < numOptions; i++)
        	optionStrings[i] = getString(DEBUG_OPTIONS[i]);
        
        setListAdapter(new ArrayAdapter<String>(this, R.layout.debug_list_item, optionStrings));
    }
    
	@Override
    protected void onListItemClick(ListView lv, View v, int position, long id)
    {
        super.onListItemClick(lv, v, position, id);
        // Dispatch compares label text rather than position, so if two resources share text the
        // first branch of the if-chain wins.
        String optionSelected = getListAdapter().getItem(position).toString();
        Intent i = null;
        
        if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[0])))
        	i = new Intent(PMDebugActivity.this, PMViewLogsActivity.class);
        else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[1])))
        	i = new Intent(PMDebugActivity.this, PMSearchDatabasesActivity.class);
        else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[2])))
    	{
        	displayEmailDialog(EMAIL_DATABASE);
    	}
        else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[3])))
    	{
        	displayEmailDialog(EMAIL_LOGS);
    	}
        else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[4])))
        {
        	displayChangeShortnameDialog();
        }
       else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[5])))
        {
        	uploadAnalytics();
        }
        else if(optionSelected.equals(_context.getString(DEBUG_OPTIONS[6])))
        {
        	changeServerUrl();
        }        
       
        // Only the first two options set an Intent; the others act through dialogs or a broadcast
        // and leave i null.
        if(i != null)
	    	startActivity(i);
    }
    
    //displays a dialog for the EditText view with the shortname
    private void displayChangeShortnameDialog(){
    	_changeShortname = new Dialog(this);

		View shortnameLayout = _inflater.inflate(R.layout.shortname_dialog, null);
		
		Button okayButton = (Button) shortnameLayout.findViewById(R.id.okay_button);
		okayButton.setOnClickListener(new ShortnameChangeListener());
		
		_shortname = (EditText) shortnameLayout.findViewById(R.id.shortname);
		
		_changeShortname.setContentView(shortnameLayout);
		_changeShortname.setTitle("Change Shortname");
		_changeShortname.show();
    }

    //displays a dialog for the EditText view with the server url
    private void changeServerUrl(){
    	_changeServer = new Dialog(this);

		View serverLayout = _inflater.inflate(R.layout.change_url_dialog, null);
		
		Button okayButton = (Button) serverLayout.findViewById(R.id.okay_button);
		okayButton.setOnClickListener(new ServerChangeListener());

		_serverUrl = (EditText) serverLayout.findViewById(R.id.serverUrl);
		
		_changeServer.setContentView(serverLayout);
		_changeServer.setTitle("Change Server Url");
		_changeServer.show();
    }
	
	//displays the email dialog for either the database dump or the debug logs
	private void displayEmailDialog(int option)
    {
		_emailDialogRef = new Dialog(this);
		View emailLayout = _inflater.inflate(R.layout.email_dialog, null);
	    
	    Button sendButton = (Button) emailLayout.findViewById(R.id.sendButton);
		_emailAddressView = (EditText) emailLayout.findViewById(R.id.emailAddress);
	    
	    _emailDialogRef.setContentView(emailLayout);
	    
	    // Any option other than the two codes leaves the send button without a listener and the
	    // dialog untitled.
	    switch(option)
	    {
		    case EMAIL_DATABASE:
		    {
		    	_emailDialogRef.setTitle("Email Database Dump");
		    	sendButton.setOnClickListener(new DatabaseEmailOnClickListener());
		    	break;
		    }
		    case EMAIL_LOGS:
		    {
		    	_emailDialogRef.setTitle("Email Debug Logs");
		    	sendButton.setOnClickListener(new EmailOnClickListener());
		    	break;
		    }
	    }
	    
	    _emailDialogRef.show();
    }
	
	//onClickListener for the shortname form
    public class ShortnameChangeListener implements View.OnClickListener
    {
		/**
		 * The preference is written before resetAll, which clears the config engine's preferences
		 * but not "runtimeStore", so the new shortname outlives the reset.
		 */
		public void onClick(View v) 
		{
    		//store the app shortname (between runs)
    		SharedPreferences runtimeStore = getSharedPreferences("runtimeStore", Context.MODE_PRIVATE);
    		SharedPreferences.Editor editor = runtimeStore.edit();
    		
    		String newShortname = _shortname.getText().toString();
    		
    		if(newShortname != null)
    		{
    			editor.putString("appShortname", newShortname);
	    		editor.commit();
    		}
    			
    		//clear db's like we're going factory
    		resetAll();

    		//kill the dialog
			_changeShortname.dismiss();
			
			//display the success dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setMessage(_context.getString(R.string.shortname_changed)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
	    		}
	    	});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
    }
    
	public class ServerChangeListener implements View.OnClickListener
	{
		public void onClick(View v) 
		{
			//build the success dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(_context);
			builder.setMessage(_context.getString(R.string.change_url_change)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
	    		}
	    	});
			AlertDialog alertSuccess = builder.create();
			
			//build the failure dialog
			builder = new AlertDialog.Builder(_context);
			builder.setMessage(_context.getString(R.string.change_url_fail)).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
	    	{
	    		public void onClick(DialogInterface dialog, int id) {
		    		dialog.cancel();
	    		}
	    	});
			AlertDialog alertFail = builder.create();
			
    		String newUrl = _serverUrl.getText().toString();
    		
    		if(newUrl != null)
    		{
    			try
    			{
    				URL urlParse = new URL(newUrl);
        			//store the server hostname (between runs)
	        		SharedPreferences runtimeStore = getSharedPreferences("runtimeStore", Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = runtimeStore.edit();
		    		editor.putString("configHostname", urlParse.toString());		    		
		    		editor.commit();

		    		//clear db's like we're going factory
		    		resetAll();

		    		_changeServer.dismiss();
		    		alertSuccess.show();
    			}
    			catch(MalformedURLException mue)
    			{    
    		    	alertFail.show();
    			}
    		}
    		else
    		{
		    	alertFail.show();
    		}
		}
	}
    
	public class EmailOnClickListener implements View.OnClickListener
    {
		public void onClick(View v) 
		{
			new EmailLogsTask().execute();
		}
			
		public class EmailLogsTask extends AsyncTask<Void, Void, Boolean> {
			/**
			 * Runs off the UI thread; the HTML body holds PMLog.getAppInformation followed by each
			 * log entry on its own line, taken from the vector's last index down to its first so
			 * entries appear in reverse of stored order.
			 */
			protected Boolean doInBackground(Void... params)
			{
				Vector<String> logVec = PMLog.getEventLog();
				StringBuilder logs = new StringBuilder();

				for(int i = logVec.size() - 1; i >= 0; i--)
				{
					logs.append(logVec.get(i) + "\n");
				}

				String html = "<html><head></head><body><div class=\"wrapper\">" + 
				 PMLog.getAppInformation() + logs.toString() + "</wrapper></body></html>";

				// The stylesheet text is wrapped in an HTML comment before
				// PMHtmlGenerator.injectCSStoHtml places it in the page.
				CharSequence css = "<!-- " + getText(R.string.debug_css) + " -->";
				StringBuffer sbCSS = new StringBuffer(css);

				html = PMHtmlGenerator.injectCSStoHtml(html, sbCSS);

				// The sender's success flag becomes the task result that onPostExecute turns into
				// a message.
				return PMNetworkUtils.sendDebugEmail(_emailAddressView.getText().toString(), html, 
					PMAppConfig.APP_SHORT_NAME + "_debugLog.html", "Android - " + PMAppConfig.APP_SHORT_NAME + " - Debug Logs");
			}

		    /**
		     * Runs on the UI thread after the send; it dismisses the email dialog first, then
		     * reports the outcome in a non-cancelable alert.
		     */
		    protected void onPostExecute(Boolean result) {

		    	_emailDialogRef.dismiss();
		    	
		    	String emailResultMsg;

		    	if (result)
		    		emailResultMsg = "Email was sent successfully!";
		    	else
		    		emailResultMsg = "Email was unsuccessful.";

				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setMessage(emailResultMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int id) {
			    		dialog.cancel();
		    		}
		    	});
				AlertDialog alert = builder.create();
				alert.show();
		    }
		}
    }
    
    public class DatabaseEmailOnClickListener implements View.OnClickListener
    {	
		public void onClick(View v) 
		{
			new DatabaseDumpTask().execute();
		}
			
		public class DatabaseDumpTask extends AsyncTask<Void, Void, Boolean>
		{
			/**
			 * Serializes both database adapters under "config_db" and "editorial_db"; any
			 * exception from serialization or sending is logged and reported as false.
			 */
			protected Boolean doInBackground(Void... params)
			{
				JSONObject root = new JSONObject();
				Boolean b;
				
				try
				{
					//root node
					root.put("config_db", _configDB.toJSON());
					root.put("editorial_db", _editorialDB.toJSON());
					
					b = PMNetworkUtils.sendDebugEmail(_emailAddressView.getText().toString(), root.toString(), 
							PMAppConfig.APP_SHORT_NAME + "_db_dump.json", "Android - " + PMAppConfig.APP_SHORT_NAME + " - Database Dump");
				
				}
				catch(Exception e)
				{
					PMLog.e("PMDebugActivity: Unable to JSON-ify databases!", e);
					b = false;
				}
				
				return b;
			}

		    protected void onPostExecute(Boolean result)
		    {
		    	_emailDialogRef.dismiss();

		    	String emailResultMsg;

		    	if (result)
		    		emailResultMsg = "Email was sent successfully!";
		    	else
		    		emailResultMsg = "Email was unsuccessful.";

				AlertDialog.Builder builder = new AlertDialog.Builder(_context);
				builder.setMessage(emailResultMsg).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() 
		    	{
		    		public void onClick(DialogInterface dialog, int id) {
			    		dialog.cancel();
		    		}
		    	});
				AlertDialog alert = builder.create();
				alert.show();
		    }
		}
    }
    /**
     * Clears stored tweets and closes the Twitter database, destroys and closes the editorial and
     * then the config database, and commits an emptied config preference store; values in
     * "runtimeStore" are left in place.
     */
    public void resetAll()
    {
		//nuke all tables!

		PMTwitterDatabase.getInstance().clearTweets();
		PMTwitterDatabase.getInstance().closeDatabase();
    	_editorialDB.destroyDatabase();
    	_editorialDB.closeDatabase();
    	_configDB.destroyDatabase();
    	_configDB.closeDatabase();
    	
    	SharedPreferences prefs = PolarConfigEngine.getInstance().getPreferences();
    	
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.clear();
    	editor.commit();
    	
    }
    
    /**
     * Sends the same action the splash screen's alarm schedules, so whatever receives that
     * broadcast gets it now instead of waiting for the alarm.
     */
    public void uploadAnalytics()
    {
    	PMLog.v("PMDebugActivity: Forcing analytics upload...");
    	
        Intent packetAlarm = new Intent(PMAppConfig.APP_PACKAGE_NAME + ".sendAnalytics");
        sendBroadcast(packetAlarm);
    	
    }
    
    
}
