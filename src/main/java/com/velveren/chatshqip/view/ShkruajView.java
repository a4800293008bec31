/*
 * An EditText with no behaviour of its own, built only through the layout-inflation constructor.
 */
package com.velveren.chatshqip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Kutia ku shkruhet mesazhi.
 */
public class ShkruajView extends EditText {

	public ShkruajView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
