// Stand-in for com.egeniq.widget.Button (maker's library): the Android Button, usable in layouts.
package com.egeniq.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {
	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
