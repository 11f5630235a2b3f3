/*
 * Stand-in for cwac-wakeful's AlarmReceiver (com.commonsware.cwac.wakeful). It reads the listener
 * class from the XML resource named by its manifest meta-data "com.commonsware.cwac.wakeful"
 * (root element <WakefulIntentService listener="..."/>). The alarm (no action) hands the work to
 * the listener; any other broadcast, such as BOOT_COMPLETED, sets the alarm again.
 */
package com.commonsware.cwac.wakeful;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class AlarmReceiver extends BroadcastReceiver
{
	private static final String META_DATA = "com.commonsware.cwac.wakeful";

	@Override
	public void onReceive(Context ctxt, Intent intent)
	{
		try
		{
			WakefulIntentService.AlarmListener listener = getListener(ctxt);
			if (intent.getAction() == null)
				listener.sendWakefulWork(ctxt);
			else
				WakefulIntentService.scheduleAlarms(listener, ctxt, true);
		}
		catch (Exception e)
		{
			Log.e("AlarmReceiver", "Could not run the wakeful listener", e);
		}
	}

	private WakefulIntentService.AlarmListener getListener(Context ctxt) throws Exception
	{
		ActivityInfo info = ctxt.getPackageManager().getReceiverInfo(
		        new ComponentName(ctxt, getClass()), PackageManager.GET_META_DATA);
		XmlResourceParser xml = ctxt.getResources().getXml(info.metaData.getInt(META_DATA));
		try
		{
			while (xml.next() != XmlPullParser.END_DOCUMENT)
			{
				if (xml.getEventType() == XmlPullParser.START_TAG && "WakefulIntentService".equals(xml.getName()))
				{
					String cls = xml.getAttributeValue(null, "listener");
					return (WakefulIntentService.AlarmListener) Class.forName(cls).newInstance();
				}
			}
		}
		finally
		{
			xml.close();
		}
		throw new IllegalStateException("No <WakefulIntentService listener=...> in meta-data " + META_DATA);
	}
}
