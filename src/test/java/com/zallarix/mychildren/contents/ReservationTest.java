/*
 * Checks Reservation.isActive against fixed local times in January 2024. A one-shot reservation is
 * active from its start time for the rest of a chosen day, until it is checked. A repeating one is
 * active once per interval within its window. The reservation helper sets the fields directly and
 * turns activation on.
 */
package com.zallarix.mychildren.contents;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReservationTest {
	/**
	 * Each day flag is a single bit of the days field, so a Monday-only reservation is inactive on
	 * Tuesday.
	 */
	private static final int MONDAY = 32;
	private static final int TUESDAY = 16;

	@Test
	public void aOneShotReservationIsActiveOnceADayFromItsTime() {
		MyChildren.Reservation reservation = reservation(8 * 60, 0, 0, 0, MONDAY);

		assertFalse(reservation.isActive(monday(7, 59)));
		assertTrue(reservation.isActive(monday(8, 0)));
		assertTrue(reservation.isActive(monday(23, 0)));
		// Day 2 is a Tuesday, which is not in the days mask.
		assertFalse(reservation.isActive(day(2, 9, 0)));
		reservation.lastCheckedTime = monday(8, 0).getTime();
		// Checked at 08:00 today, so a later time on the same day is no longer active.
		assertFalse(reservation.isActive(monday(9, 0)));
		reservation.lastCheckedTime = 0;
		reservation.activation = 0;
		// With no last check, turning activation off on its own makes the reservation inactive.
		assertFalse(reservation.isActive(monday(9, 0)));
	}

	@Test
	public void aRepeatingReservationIsActiveEveryIntervalInsideItsWindow() {
		// 08:00 for 60 minutes, every 30 minutes.
		MyChildren.Reservation reservation = reservation(8 * 60, 1, 60, 30, MONDAY);
		assertFalse(reservation.isActive(monday(7, 59)));
		assertTrue(reservation.isActive(monday(8, 30)));
		reservation.lastCheckedTime = monday(8, 10).getTime();
		// Only 20 minutes have passed since the last check, under the 30-minute interval.
		assertFalse(reservation.isActive(monday(8, 30)));
		// 30 minutes after the last check, and still inside the 08:00 to 09:00 window.
		assertTrue(reservation.isActive(monday(8, 40)));
		assertFalse(reservation.isActive(monday(9, 1)));

		// 23:00 for 120 minutes crosses midnight: the window is Monday's, the interval is real time.
		reservation = reservation(23 * 60, 1, 120, 30, MONDAY);
		reservation.lastCheckedTime = monday(23, 55).getTime();
		// 00:10 is 15 minutes after the 23:55 check. 00:30 is 35 minutes after, past the interval.
		// 01:30 is after the window ends at 01:00.
		assertFalse(reservation.isActive(day(2, 0, 10)));
		assertTrue(reservation.isActive(day(2, 0, 30)));
		assertFalse(reservation.isActive(day(2, 1, 30)));
		reservation.days = TUESDAY;
		// The window covering 00:30 Tuesday started on Monday, so a Tuesday-only reservation is
		// not active then.
		assertFalse(reservation.isActive(day(2, 0, 30)));
	}

	private static MyChildren.Reservation reservation(int time, int repeat, int repeatDuration, int repeatInterval, int days) {
		MyChildren.Reservation reservation = new MyChildren.Reservation("r-1");
		reservation.time = time;
		reservation.repeat = repeat;
		reservation.repeatDuration = repeatDuration;
		reservation.repeatInterval = repeatInterval;
		reservation.days = days;
		reservation.activation = 1;
		return reservation;
	}

	private static Date monday(int hour, int minute) {
		return day(1, hour, minute);
	}

	/** January 2024: the 1st is a Monday. */
	private static Date day(int dayOfMonth, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the seconds and milliseconds so each date falls exactly on the minute; the
		// fields are read in the default time zone.
		calendar.clear();
		calendar.set(2024, Calendar.JANUARY, dayOfMonth, hour, minute);
		return calendar.getTime();
	}
}
