/*
 * Stand-in for the Facebook Android SDK 3.x Utility (com.facebook.internal), with only the member
 * the app calls: the app id from the manifest meta-data "com.facebook.sdk.ApplicationId".
 */
package com.facebook.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Utility
{
	public static String getMetadataApplicationId(Context context)
	{
		try
		{
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
			        PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString("com.facebook.sdk.ApplicationId");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}
}
