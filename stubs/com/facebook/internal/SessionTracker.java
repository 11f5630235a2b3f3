/*
 * Stand-in for the Facebook Android SDK 3.x SessionTracker (com.facebook.internal), with only the
 * members the app calls: it hands back the session it was given, or else the active one. The app
 * never starts tracking, so the callback is never called.
 */
package com.facebook.internal;

import android.content.Context;

import com.facebook.Session;

public class SessionTracker
{
	private Session session;

	public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session session)
	{
		this.session = session;
	}
}
