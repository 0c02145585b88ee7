// Stand-in for com.egeniq.widget.EditText (maker's library): the Android EditText, usable in layouts.
package com.egeniq.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
