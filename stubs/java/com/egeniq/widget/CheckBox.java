// Stand-in for com.egeniq.widget.CheckBox (maker's library): the Android CheckBox, usable in layouts.
package com.egeniq.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
