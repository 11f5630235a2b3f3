/*
 * Stand-in for Jake Wharton's NotificationCompat2 (com.jakewharton.notificationcompat2), with only
 * the members the app calls; everything is handed on to support-v4's NotificationCompat.
 */
package com.jakewharton.notificationcompat2;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class NotificationCompat2 extends NotificationCompat
{
	public static class Builder extends NotificationCompat.Builder
	{
		public Builder(Context context)
		{
			super(context);
		}
	}

	public static class BigTextStyle extends NotificationCompat.BigTextStyle
	{
		public BigTextStyle(Builder builder)
		{
			super(builder);
		}

		@Override
		public BigTextStyle bigText(CharSequence cs)
		{
			super.bigText(cs);
			return this;
		}
	}
}
