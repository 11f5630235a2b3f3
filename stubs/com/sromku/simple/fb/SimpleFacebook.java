/*
 * Stand-in for simple-fb's SimpleFacebook (com.sromku.simple.fb), with only the members the app
 * calls, over the stand-in com.facebook.Session: login opens a new active session at once and
 * calls the listener's onLogin, after which getSession().getAccessToken() is the device's token.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.sromku.simple.fb.listeners.OnLoginListener;

public class SimpleFacebook
{
	private static SimpleFacebookConfiguration configuration;

	private Activity activity;

	private SimpleFacebook(Activity activity)
	{
		this.activity = activity;
	}

	public static void setConfiguration(SimpleFacebookConfiguration config)
	{
		configuration = config;
	}

	/** Each activity gets its own instance, so clean() in one leaves the others working. */
	public static SimpleFacebook getInstance(Activity activity)
	{
		return new SimpleFacebook(activity);
	}

	public boolean isLogin()
	{
		Session session = getSession();
		return session != null && session.isOpened();
	}

	public Session getSession()
	{
		return Session.getActiveSession();
	}

	public void login(OnLoginListener onLoginListener)
	{
		Session session = new Session.Builder(activity).setApplicationId(configuration.appId).build();
		Session.setActiveSession(session);
		session.open();
		onLoginListener.onLogin();
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		Session session = getSession();
		return session != null && session.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void clean()
	{
		activity = null;
	}
}
