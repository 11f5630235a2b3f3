/*
 * Stand-in for the Facebook Android SDK 3.x Request (com.facebook), with only the members the app
 * calls. There is no Graph API here: the "me" request completes on the main thread with no user
 * and no response, which the app does not read.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request
{
	private final GraphUserCallback callback;

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	private Request(GraphUserCallback callback)
	{
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback)
	{
		return new Request(callback);
	}

	public void executeAsync()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onCompleted(null, null);
			}
		});
	}
}
