/*
 * Wraps a Context to give shared helpers: error texts from string resources, the app name and
 * version cached after first lookup, device info, two-package resource lookup, AsyncTask launching
 * and conversion between dp and px.
 */
package nl.raltalin.plus;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

public class Utils {
	
	private static final String TAG = Utils.class.getName();
	@SuppressWarnings("unused")
	private static final boolean DEBUG = false;
	
	private final Context _context;
	
	private String _appName = null;
	private String _appVersion = null;
	
	public Utils(Context context) {
		_context = context;
	}
	
	/**
	 * Looks up a string resource named "sbs_error_" plus the code, so "timeout" maps to
	 * sbs_error_timeout. getIdentifier returns 0 when no such resource exists, and then the
	 * generic unknown-error text is used.
	 */
	public String getErrorMessage(String errorCode) {
		String errorMessage = null;
		int errorStringId = _context.getResources().getIdentifier("sbs_error_"+errorCode, "string", _context.getPackageName());
		if(errorStringId != 0)
			errorMessage = _context.getString(errorStringId);
		else
			errorMessage = _context.getString(R.string.sbs_error_unknown);
		
		return errorMessage;
	}

	public String getAppName() {
		if(_appName == null)
			_appName = _context.getApplicationInfo().loadLabel(_context.getPackageManager()).toString();
		
		return _appName;
	}

	/**
	 * Uses the container's context rather than _context, so it needs the ServiceContainer set up.
	 * A lookup failure is rethrown unchecked, and only a successful result is cached.
	 */
	public String getAppVersion() {
		if (_appVersion == null)
            try {
                Context context = ServiceContainer.getInstance().getContext();
                _appVersion = ServiceContainer.getInstance().getContext().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

		return _appVersion;	
	}
	
	
	public String getAppDeviceInfo() {
		return "Android/" + Build.VERSION.RELEASE + " (" + Build.PRODUCT + "/" + Build.MANUFACTURER + " - " + Build.MODEL + ")" ;
	}
	
	/**
	 * Searches the app's package first and then the Java package of this class, which matters when
	 * the two names differ. It returns 0 when neither has the resource.
	 */
	public int getResourceIdentifier(String id, String type) {
		int identifier = _context.getResources().getIdentifier(id, type, _context.getPackageName());
		if(identifier == 0)
			identifier = _context.getResources().getIdentifier(id, type, this.getClass().getPackage().getName());
		
		return identifier;
	}

	@TargetApi(11)
	public <Params> void executeOnThreadPool(AsyncTask<Params, ?, ?> task, Params... params) {
		// executeOnExecutor exists only from API 11 on, so older devices fall back to plain
		// execute.
		if(Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
	}
	
	/**
	 * Divides by the display density, so at density 2.0, 48 px gives 24 dp.
	 */
	public float getDpFromPx(float pixels) {
		return pixels/(_context.getResources().getDisplayMetrics().density);
	}
	
	public float getPxFromDp(float dp) {
		return dp*(_context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Math.round rounds halves up, so at density 1.5, 15 dp gives 22.5 px, which becomes 23.
	 */
	public int getIntPxFromDp(float dp) {
		return Math.round(getPxFromDp(dp));
	}

	public int getIntPxFromDp(int dp) {
		return Math.round(getPxFromDp(dp));
	}

	public int getIntDpFromPx(float pixels) {
		return Math.round(getDpFromPx(pixels));
	}

	public int getIntDpFromPx(int pixels) {
		return Math.round(getDpFromPx(pixels));
	}

}
