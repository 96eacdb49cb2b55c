/*
 * Checks DateUtils conversions between the identity date form (year-month-day), the displayed
 * day/month/year form, and 24-hour times.
 */
package com.welnolin.mobidem.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DateUtilsTest {

	@Test
	public void identityDatesBecomeVisualDatesAndBadTextStaysAsItIs() {
		assertEquals("07/03/1985", DateUtils.changeDateIdentityStringToVisualString("1985-03-07"));
		assertEquals("1985-03-07", DateUtils.changeDateToDataIdentityDateString(DateUtils.changeDataIdentityStringToDate("1985-03-07")));
		// Text not in year-month-day form parses to null, while the display conversion hands it
		// back unchanged.
		assertNull(DateUtils.changeDataIdentityStringToDate("07/03/1985"));
		assertEquals("07/03/1985", DateUtils.changeDateIdentityStringToVisualString("07/03/1985"));
	}

	@Test
	public void timesShowOnATwentyFourHourClockFromZeroToTwentyThree() {
		TimeZone zone = TimeZone.getDefault();
		// Built in the default zone that the formatting is expected to use; half past midnight
		// shows "00:30" only on a 0–23 clock, where a 12-hour clock would give "12:30".
		DateTime halfPastMidnight = new DateTime(2020, 5, 1, 0, 30, DateTimeZone.forTimeZone(zone));
		assertEquals("00:30", DateUtils.changeOffsetDateTimeToVisualTimeString(halfPastMidnight));
		assertEquals("01/05/2020", DateUtils.changeTimeStampToVisualDateString(halfPastMidnight.getMillis()));
	}
}
