/*
 * Builds the footer of an editorial list that expands or collapses the adapter's items. The
 * constructor counts the items beyond the driver's cover, sets the label through changeText, and
 * installs a click listener that flips _viewState, relabels the footer and then calls the
 * adapter's showMore or hideMore. _viewState starts false, so the footer first offers to expand.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.editorial.adapters.EditorialCursorAdapter;
import com.velvotro.android.phoenix.models.PMDriver;
import com.velvotro.android.phoenix.models.PMSection;

/*
 * Purpose:			To be the view that sits at the bottom of an editorial list and
 * shows or hides the remaining items upon click
 */
public class PMViewMoreFooter extends LinearLayout {

	private PMSection _section;	
	/**
	 * Computed only once in the constructor: 25 items in the adapter with 10 on the cover gives
	 * 15.
	 */
	private int _remaining;
	private TextView _viewMoreText;
	private boolean _viewState = false;
	private final EditorialCursorAdapter _adapter;
	private Context _context;
	
	public PMViewMoreFooter(Context context, EditorialCursorAdapter adapter, PMSection section) {
		super(context);
		_adapter = adapter;
		_section = section;
		_context = context;
		Drawable viewMoreBg = context.getResources().getDrawable(R.drawable.view_more_bg);
		setBackgroundDrawable(viewMoreBg);
		setOrientation(HORIZONTAL);
		setFocusable(true);
		
		_viewMoreText = new TextView(context);
		_viewMoreText.setGravity(Gravity.CENTER);
		_viewMoreText.setPadding(10, 10, 10, 10);
		addView(_viewMoreText);
		
		PMDriver driver = section.getDriver();
		_remaining = adapter.getAllCount() - driver.getItemsOnCover();
		changeText();
		
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PMDriver driver = _section.getDriver();
				// A click changes nothing while the section has no driver.
				if(driver != null) {
					//CHANGE the state and then change the text
					if(_viewState) {
						_viewState = false;
						changeText();
						_adapter.hideMore();
						
					} else {
						_viewState = true;
						changeText();
						_adapter.showMore();
					}
				}
			}
		});
	}
	
	public void changeText() {
		if(_viewState){
			String viewMoreString = _context.getString(R.string.view_more_collapse);
			_viewMoreText.setText(viewMoreString);
		} else {
			// A single remaining item gets the singular string; any other count, such as 15, is
			// written before view_more_text.
			if(_remaining == 1) {
				String viewMoreString = _context.getString(R.string.view_one_more);
				_viewMoreText.setText(viewMoreString);
			} else {
				String viewMoreString = _context.getString(R.string.view_more_text);
				_viewMoreText.setText(_remaining + " " + viewMoreString);
			}
		}
	}
}
