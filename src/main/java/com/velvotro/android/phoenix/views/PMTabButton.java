/*
 * A Button with only the attribute-set constructor, which is the one that layout inflation calls.
 */
package com.velvotro.android.phoenix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A tab of a PMTabButtonBar, inflated from a PMViewConfig.TAB_WIDGETS layout.
 */
public class PMTabButton extends Button {
	public PMTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
