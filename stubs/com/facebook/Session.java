/*
 * Stand-in for the Facebook Android SDK 3.x Session (com.facebook), with only the members the app
 * calls. There is no Facebook here: opening a session succeeds at once with this device's stand-in
 * token, "standin-fb-" + a random UUID kept in SharedPreferences, so the same device always gets
 * the same token. The API server stand-in takes any token with that prefix as a Facebook identity.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;
import java.util.UUID;

public class Session
{
	private static final String TOKEN_PREFIX = "standin-fb-";
	private static final String PREFS = "standin_facebook";
	private static final String KEY_TOKEN = "token";

	private static Session activeSession;

	private final Context context;
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	Session(Context context)
	{
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	public SessionState getState()
	{
		return state;
	}

	public boolean isOpened()
	{
		return state == SessionState.OPENED;
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	/** Opens the session with the device's stand-in token (made and stored on first use). */
	public void open()
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		accessToken = prefs.getString(KEY_TOKEN, null);
		if (accessToken == null)
		{
			accessToken = TOKEN_PREFIX + UUID.randomUUID();
			prefs.edit().putString(KEY_TOKEN, accessToken).commit();
		}
		state = SessionState.OPENED;
	}

	/**
	 * Opens at once, then goes through the login screen for a result as the real flow does, so
	 * the calling activity's onActivityResult finds the session open.
	 */
	public void openForRead(OpenRequest request)
	{
		open();
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class),
		        LoginActivity.REQUEST_CODE);
	}

	/** True when the result is the login screen's; the session is already open by then. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return requestCode == LoginActivity.REQUEST_CODE;
	}

	/** Closes the session; the device keeps its stand-in token for the next opening. */
	public void closeAndClearTokenInformation()
	{
		state = SessionState.CLOSED;
		accessToken = null;
	}

	public static class Builder
	{
		private final Context context;

		public Builder(Context context)
		{
			this.context = context;
		}

		/** No effect: there is no Facebook application here. */
		public Builder setApplicationId(String applicationId)
		{
			return this;
		}

		public Session build()
		{
			return new Session(context);
		}
	}

	/** Audience, permissions and login behaviour have no effect: the stand-in grants everything. */
	public static class OpenRequest
	{
		private final Activity activity;

		public OpenRequest(Activity activity)
		{
			this.activity = activity;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience)
		{
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior)
		{
			return this;
		}
	}
}
