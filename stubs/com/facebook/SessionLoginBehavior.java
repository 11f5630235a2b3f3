/*
 * Stand-in for the Facebook Android SDK 3.x SessionLoginBehavior (com.facebook), with only the
 * value the app uses.
 */
package com.facebook;

public enum SessionLoginBehavior
{
	SSO_WITH_FALLBACK
}
