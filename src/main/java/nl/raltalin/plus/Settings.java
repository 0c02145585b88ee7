/*
 * Opens a private SharedPreferences file named after the configured station code, which needs the
 * ServiceContainer set up first.
 */
package nl.raltalin.plus;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

	private final String GUIDE_STATION = "GuideStation";
	
	private final Context _context;
	private SharedPreferences _settings;

	public Settings(Context context) {
		_context = context;
		_settings = _context.getSharedPreferences(ServiceContainer.getInstance().getConfig().getStationCode(), Context.MODE_PRIVATE);
	}
}
