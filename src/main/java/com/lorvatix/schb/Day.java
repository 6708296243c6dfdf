package com.lorvatix.schb;

/**
 * The six days of a timetable week. Each day owns one bit of a day mask: the bit whose index is
 * the day's ordinal, so MONDAY is 1 and SATURDAY is 32.
 */
public enum Day {
	MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY;
	
	
	/**
	 * @param index the ordinal, 0 for MONDAY to 5 for SATURDAY; others throw
	 *            ArrayIndexOutOfBoundsException.
	 */
	public static Day valueOf(int index) {
		return values()[index];
	}
	
	
	public int mask() {
		return 1 << ordinal();
	}
}
