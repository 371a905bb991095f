/*
 * Debug screen that reruns a substring search over every table of the config and editorial
 * databases on each edit. Each matching row is listed as its table name followed by column=value
 * pairs.
 */
package com.velvotro.android.phoenix.debug.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.sdk.config.PolarConfigEngine;
import com.velvotro.android.phoenix.sdk.editorial.PolarEditorialEngine;
import com.velvotro.android.phoenix.utility.PMDatabaseAdapter;

/**
 * Lists the rows of the config and editorial tables in which a column holds the typed text.
 */
public class PMSearchDatabasesActivity extends ListActivity {
	private ArrayAdapter<String> _results;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_databases);
		_results = new ArrayAdapter<String>(this, R.layout.debug_list_item);
		setListAdapter(_results);

		((EditText) findViewById(R.id.search_field)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable text) {
				// Runs on every edit, so each keystroke rescans both databases in full on the UI
				// thread.
				search(text.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	private void search(String text) {
		_results.clear();
		// Without this check, every row with a non-null value would match, since any string
		// contains the empty string.
		if (text.length() == 0)
			return;
		search(PolarConfigEngine.getInstance().getDBAdapter(), text);
		search(PolarEditorialEngine.getInstance().getDBAdapter(), text);
	}

	private void search(PMDatabaseAdapter db, String text) {
		for (String table : db.getConfig().getTableNames()) {
			Cursor rows = db.query("SELECT * FROM '" + table + "'", null);
			if (rows == null)
				continue;
			// The do-while reads before it moves, so it relies on a non-null cursor from query
			// already sitting on its first row.
			do {
				StringBuilder row = new StringBuilder(table);
				boolean found = false;
				for (int i = 0; i < rows.getColumnCount(); i++) {
					String value = rows.getString(i);
					// The match is case-sensitive, and null columns never match, though they are
					// still listed as "null".
					found |= value != null && value.contains(text);
					// Example: table t with _id 3 and title Foo gives "t: _id=3, title=Foo".
					row.append(i == 0 ? ": " : ", ").append(rows.getColumnName(i)).append("=").append(value);
				}
				if (found)
					_results.add(row.toString());
			} while (rows.moveToNext());
			rows.close();
		}
	}
}
