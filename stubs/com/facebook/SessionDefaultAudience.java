/*
 * Stand-in for the Facebook Android SDK 3.x SessionDefaultAudience (com.facebook), with only the
 * value the app uses.
 */
package com.facebook;

public enum SessionDefaultAudience
{
	FRIENDS
}
