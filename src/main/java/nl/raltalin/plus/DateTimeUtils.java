package nl.raltalin.plus;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Relative time shown after tweets and posts.
 */
public class DateTimeUtils {

	private static final long MINUTE = 60 * 1000;
	private static final long HOUR = 60 * MINUTE;

	private final Context _context;

	public DateTimeUtils(Context context) {
		_context = context;
	}

	/**
	 * Under a minute ago (or in the future): just now. Under an hour: whole minutes ago. Under two
	 * hours: an hour ago. Under six hours: whole hours ago. Otherwise "today"/"yesterday" with the
	 * time (HH:mm) by calendar day, and for older moments the date and time (dd-MM-yyyy HH:mm).
	 */
	public String getTimeDiffString(long millis) {
		long now = System.currentTimeMillis();
		long diff = now - millis;

		if (diff < MINUTE)
			return _context.getString(R.string.datetimeutils_timestamp_just_now);
		if (diff < HOUR)
			return _context.getString(R.string.datetimeutils_timestamp_minutes_ago, (int) (diff / MINUTE));
		if (diff < 2 * HOUR)
			return _context.getString(R.string.datetimeutils_timestamp_hour_ago);
		if (diff < 6 * HOUR)
			return _context.getString(R.string.datetimeutils_timestamp_hours_ago, (int) (diff / HOUR));

		Date date = new Date(millis);
		String time = new SimpleDateFormat("HH:mm").format(date);

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		if (millis >= day.getTimeInMillis())
			return _context.getString(R.string.datetimeutils_timestamp_today, time);

		day.add(Calendar.DAY_OF_MONTH, -1);
		if (millis >= day.getTimeInMillis())
			return _context.getString(R.string.datetimeutils_timestamp_yesterday, time);

		return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(date);
	}
}
