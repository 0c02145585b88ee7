package nl.raltalin.plus.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * Checkable station button of the tablet guide; in a RadioGroup only one station is checked.
 */
public class StationButton extends RadioButton {

	public StationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
