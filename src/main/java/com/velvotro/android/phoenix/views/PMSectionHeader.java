/*
 * Builds a list section header: a LinearLayout with the section_header_bg drawable as its
 * background, holding one centered, padded TextView that shows the section's name.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvotro.android.pfwfantasylite.R;
import com.velvotro.android.phoenix.models.PMSection;

/*
 * Purpose:			To be the view of section headers that are showed in Lists
 */
public class PMSectionHeader extends LinearLayout {

	public PMSectionHeader(Context context, PMSection section) {
		super(context);
		Drawable headerBackground = context.getResources().getDrawable(R.drawable.section_header_bg);
		setBackgroundDrawable(headerBackground);
		
		TextView sectionHeaderTitle = new TextView(context);
		sectionHeaderTitle.setGravity(Gravity.CENTER);
		sectionHeaderTitle.setPadding(10,10,10,10);
		// The section must be non-null because its name is read here; the title is set once and is
		// not refreshed later.
		sectionHeaderTitle.setText(section.getName());
		addView(sectionHeaderTitle);
	}
}
