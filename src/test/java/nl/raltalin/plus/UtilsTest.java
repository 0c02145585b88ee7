/*
 * Checks two helpers: DateTimeUtils turning a past time into Dutch relative text, and
 * SBSAPIUtils.getFacebookDate parsing the same timestamp format correctly while two threads call
 * it at the same time.
 */
package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import nl.raltalin.plus.api.SBSAPIUtils;

@RunWith(AppTestRunner.class)
public class UtilsTest {

	@Test
	public void timeDiffGoesFromJustNowThroughMinutesAndHoursToDayAndDate() {
		DateTimeUtils utils = ServiceContainer.getInstance().getDateTimeUtils();
		long now = System.currentTimeMillis();
		assertEquals("zojuist", utils.getTimeDiffString(now - 30 * 1000));
		assertEquals("5 minuten geleden", utils.getTimeDiffString(now - 5 * 60 * 1000));
		// 90 minutes gives "1 uur", so whole hours are counted and the remainder is dropped.
		assertEquals("1 uur geleden", utils.getTimeDiffString(now - 90 * 60 * 1000));
		assertEquals("3 uur geleden", utils.getTimeDiffString(now - 3 * 60 * 60 * 1000));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		yesterday.set(Calendar.MINUTE, 30);
		assertEquals("gisteren om 12:30", utils.getTimeDiffString(yesterday.getTimeInMillis()));
		// Moving the 12:30 time from one day back to three days back makes the text fall back to a
		// day-month-year date with the time, built here with the same Calendar through
		// String.format.
		yesterday.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(String.format("%1$td-%1$tm-%1$tY 12:30", yesterday), utils.getTimeDiffString(yesterday.getTimeInMillis()));
	}

	@Test
	public void postDatesParseRightOnTwoThreadsAtOnce() throws Exception {
		// Each thread parses its own string 5000 times; a null date, a wrong time or any
		// RuntimeException makes _parsesRight return false.
		FutureTask<Boolean> other = new FutureTask<Boolean>(() -> _parsesRight("2015-03-01T12:00:00", 1425211200000L));
		new Thread(other).start();
		assertTrue(_parsesRight("2008-08-27T13:08:45", 1219842525000L));
		// get() waits for the other thread and returns its result.
		assertTrue(other.get());
	}

	private static boolean _parsesRight(String text, long time) throws Exception {
		JSONObject post = new JSONObject().put("created_time", text);
		for (int i = 0; i < 5000; i++) {
			try {
				Date date = SBSAPIUtils.getFacebookDate(post, "created_time", null);
				if (date == null || date.getTime() != time) return false;
			} catch (RuntimeException e) {
				return false;
			}
		}
		return true;
	}
}
