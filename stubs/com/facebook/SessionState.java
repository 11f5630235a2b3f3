/*
 * Stand-in for the Facebook Android SDK 3.x SessionState (com.facebook), with only the members the
 * app calls.
 */
package com.facebook;

public enum SessionState
{
	CREATED, OPENED, CLOSED;

	public boolean isClosed()
	{
		return this == CLOSED;
	}
}
