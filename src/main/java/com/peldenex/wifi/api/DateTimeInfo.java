/*
 * Holds a date and time as six ints fixed by the constructor and read back through getters;
 * nothing here checks their ranges, so out-of-range values are kept as given.
 */
package com.peldenex.wifi.api;

public class DateTimeInfo {
	private int year;
	private int month;
	private int day;
	private int hour;
	private int min;
	private int sec;

	public DateTimeInfo(int year, int month, int day, int hour, int min, int sec) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.min = min;
		this.sec = sec;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMin() {
		return min;
	}

	public int getSec() {
		return sec;
	}
}
