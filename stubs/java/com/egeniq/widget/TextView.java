// Stand-in for com.egeniq.widget.TextView (maker's library): the Android TextView, usable in layouts.
package com.egeniq.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
