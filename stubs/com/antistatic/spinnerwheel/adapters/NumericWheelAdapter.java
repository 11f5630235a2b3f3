/*
 * Stand-in for android-spinnerwheel's NumericWheelAdapter (com.antistatic.spinnerwheel.adapters),
 * with only the members the app calls: the whole numbers min..max, where item index = value - min.
 */
package com.antistatic.spinnerwheel.adapters;

import android.content.Context;

public class NumericWheelAdapter
{
	private final int minValue;
	private final int maxValue;

	/** The context is taken for the caller's sake; plain numbers need no resources. */
	public NumericWheelAdapter(Context context, int minValue, int maxValue)
	{
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public int getItemsCount()
	{
		return maxValue - minValue + 1;
	}

	public String getItemText(int index)
	{
		return String.valueOf(minValue + index);
	}
}
