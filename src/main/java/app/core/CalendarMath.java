/*
 * Splits an epoch millisecond time into calendar fields, with no time zone applied. Floor division
 * keeps the millisecond-of-day non-negative before 1970. Days are peeled into 400, 100, 4 and 1
 * year cycles, and the month comes from a day-of-year formula.
 */
package app.core;

public final class CalendarMath {
	/**
	 * Rounds toward negative infinity and leaves a remainder in 0..denominator-1; -1 over 86400000
	 * gives -1 with remainder 86399999.
	 */
	private static long floorDivide(long numerator, long denominator, long[] remainder) {
		long ret;
		if (numerator >= 0L) {
			ret = numerator / denominator;
			remainder[0] = numerator % denominator;
		} else {
			ret = (numerator + 1L) / denominator - 1L;
			remainder[0] = numerator - ret * denominator;
		}

		return ret;
	}

	/**
	 * Days before each month: a common year in the first twelve entries, a leap year in the last
	 * twelve.
	 */
	private static final int[] MONTH_OFFSETS = new int[]{
			0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334,
			0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335
	};

	/**
	 * Splits a time in milliseconds into year, month (from 0), day of month, day of week,
	 * day of year and milliseconds of the day.
	 */
	public static int[] toCivilFields(long time) {
		int[] fields = new int[6];
		long[] remainder = new long[1];
		long days = floorDivide(time, 86400000L, remainder);
		long dayNumberShifted = days + 719162L;
		fields = fields.length < 5 ? new int[5] : fields;
		long[] yearRemainder = new long[1];
		long year400 = floorDivide(dayNumberShifted, 146097L, yearRemainder);
		long year100 = floorDivide(yearRemainder[0], 36524L, yearRemainder);
		long year4 = floorDivide(yearRemainder[0], 1461L, yearRemainder);
		long year1 = floorDivide(yearRemainder[0], 365L, yearRemainder);
		int year = (int) (year400 * 400L + year100 * 100L + year4 * 4L + year1);
		int dayOfYear = (int) yearRemainder[0];
		// A quotient of 4 marks the extra last day of a leap year, so the day is 365 and the year
		// count is already complete; otherwise the count is one short.
		if (year100 == 4L || year1 == 4L) {
			dayOfYear = 365;
		} else {
			++year;
		}

		boolean isLeap = (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0);
		int correction = !isLeap ? (dayOfYear >= 59 ? 2 : 0) : (dayOfYear >= 60 ? 1 : 0);
		// For example, common-year day 59 (0-based) gets correction 2, and (12*61+6)/367 = 2 gives
		// March; it becomes day 60, and 60-59 = 1.
		int month = (12 * (dayOfYear + correction) + 6) / 367;
		dayOfYear += 1;
		int dayOfMonth = dayOfYear - MONTH_OFFSETS[isLeap ? 12 + month : month];
		int dayOfWeek = (int) ((2L + dayNumberShifted) % 7L);
		// A remainder of 0, or a negative one below day number zero, is moved into 1..7. Time 0
		// gives 719164 % 7 = 5, with fields 1970, month 0, day 1.
		if (dayOfWeek < 1) {
			dayOfWeek += 7;
		}
		fields[0] = year;
		fields[1] = month;
		fields[2] = dayOfMonth;
		fields[3] = dayOfWeek;
		fields[4] = dayOfYear;
		fields[5] = (int) remainder[0];
		return fields;
	}
}
