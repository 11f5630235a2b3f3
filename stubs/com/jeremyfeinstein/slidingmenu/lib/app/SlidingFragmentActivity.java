/*
 * Stand-in for the SlidingMenu library's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app), with only the members the app calls: a support
 * FragmentActivity whose window holds a SlidingMenu with the content view and the behind view.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity
{
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		slidingMenu.setContent(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
		super.setContentView(slidingMenu);
	}

	/** The behind view is the drawer; it starts hidden. */
	public void setBehindContentView(int layoutResID)
	{
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, slidingMenu, false));
	}

	public SlidingMenu getSlidingMenu()
	{
		return slidingMenu;
	}

	/** No effect: the action bar stays in place whether or not the drawer shows. */
	public void setSlidingActionBarEnabled(boolean enabled)
	{
	}

	public void toggle()
	{
		slidingMenu.toggle();
	}
}
