/*
 * Stand-in for the SlidingMenu library's SlidingMenu view (com.jeremyfeinstein.slidingmenu.lib),
 * with only the members the app calls. The activity's content and the behind view (the drawer) sit
 * in one FrameLayout; the drawer lies over the content and is shown or gone. Shadow, scroll scale,
 * fade and mode have no effect; the behind offset is the strip of content left visible on
 * the right while the drawer shows.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
	public static final int LEFT = 0;

	private View content;
	private View menu;

	private int behindOffset;

	public SlidingMenu(Context context)
	{
		super(context);
	}

	/** Puts the activity's content under the drawer, replacing earlier content. */
	public void setContent(View content)
	{
		if (this.content != null)
			removeView(this.content);
		this.content = content;
		addView(content, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Lays the drawer over the content, hidden; the behind offset must be set before. The drawer
	 * takes the touches on it, so they do not reach the content underneath.
	 */
	public void setMenu(View view)
	{
		if (menu != null)
			removeView(menu);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.rightMargin = behindOffset;
		view.setVisibility(View.GONE);
		view.setClickable(true);
		menu = view;
		addView(menu, lp);
	}

	public void showMenu()
	{
		menu.setVisibility(View.VISIBLE);
	}

	public void showContent()
	{
		menu.setVisibility(View.GONE);
	}

	public boolean isMenuShowing()
	{
		return menu.getVisibility() == View.VISIBLE;
	}

	public void toggle()
	{
		if (isMenuShowing())
			showContent();
		else
			showMenu();
	}

	public void setShadowWidthRes(int resId)
	{
	}

	public void setShadowDrawable(int resId)
	{
	}

	public void setBehindOffset(int px)
	{
		behindOffset = px;
	}

	public void setBehindScrollScale(float scale)
	{
	}

	public void setFadeEnabled(boolean enabled)
	{
	}

	public void setFadeDegree(float degree)
	{
	}

	public void setMode(int mode)
	{
	}
}
