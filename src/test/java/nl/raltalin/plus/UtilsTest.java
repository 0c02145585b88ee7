package nl.raltalin.plus;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class UtilsTest {

	@Test
	public void timeDiffGoesFromJustNowThroughMinutesAndHoursToDayAndDate() {
		DateTimeUtils utils = ServiceContainer.getInstance().getDateTimeUtils();
		long now = System.currentTimeMillis();
		assertEquals("zojuist", utils.getTimeDiffString(now - 30 * 1000));
		assertEquals("5 minuten geleden", utils.getTimeDiffString(now - 5 * 60 * 1000));
		assertEquals("1 uur geleden", utils.getTimeDiffString(now - 90 * 60 * 1000));
		assertEquals("3 uur geleden", utils.getTimeDiffString(now - 3 * 60 * 60 * 1000));

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 12);
		yesterday.set(Calendar.MINUTE, 30);
		assertEquals("gisteren om 12:30", utils.getTimeDiffString(yesterday.getTimeInMillis()));
		yesterday.add(Calendar.DAY_OF_MONTH, -2);
		assertEquals(String.format("%1$td-%1$tm-%1$tY 12:30", yesterday), utils.getTimeDiffString(yesterday.getTimeInMillis()));
	}
}
