/*
 * Sixteen timeout choices from 0 seconds to 10 minutes. Positions index the table, and values are
 * in milliseconds.
 */
package com.seldezo.ui.pickers;

import com.seldezo.platform.AppGlobals;

import app.text2.Strings;

import java.text.NumberFormat;
import java.util.Arrays;

public class TimeoutChoices implements ChoiceList
{
	/**
	 * The table holds seconds in ascending order, which Arrays.binarySearch below requires.
	 */
	private static final int[] timeouts = new int[] {0, 10, 20, 30, 40, 50, 60, 120, 180, 240, 300, 360, 420, 480, 540, 600};

	@Override
	public int getCount() 
	{
		return timeouts.length;
	}

	@Override
	public int valueAt(int level)
	{
		// Out-of-range levels are clamped: a negative level gives 0 ms, and 16 or more gives
		// 600000 ms.
		if (level >= 0)
		{
			if (level < timeouts.length)
				return timeouts[level]*1000;
			return timeouts[timeouts.length-1]*1000;
		}
		return timeouts[0]*1000;
	}

	@Override
	public int positionForValue(int v) 
	{
		// Values are divided down to whole seconds, and unlisted ones round up to the next entry.
		// For example, 45000 ms gives insertion point 5 (50 s), and anything over 600 s clamps to
		// position 15.
		int i = Arrays.binarySearch(timeouts, v/1000);
		if (i<0)
			i=-i-1;
		if (i>=timeouts.length)
			i = timeouts.length - 1;
		return i;
	}

	@Override
	public CharSequence getTitle(int value)
	{
		int seconds = valueAt(value)/1000;
		Strings   strings = AppGlobals.getNetworkFactory();   
		// Under a minute the seconds text is used with %n% replaced, so position 0 shows 0
		// seconds. Otherwise whole minutes are shown, so position 7 (120 s) shows 2 minutes.
		if (seconds<60)
		{
			if (seconds==1)
				return strings.getString("time_second_ex");
			return strings.getString("time_seconds_ex").replace("%n%", NumberFormat.getInstance().format(seconds));
		}
		int m = seconds/60;
		if (m==1)
			return strings.getString("time_minute_ex");
		return strings.getString("time_minutes_ex").replace("%n%", NumberFormat.getInstance().format(m));
	}

	@Override
	public CharSequence getDescription(int value) {
		return null;
	}
}
