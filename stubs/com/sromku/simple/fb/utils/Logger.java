/*
 * Stand-in for simple-fb's Logger (com.sromku.simple.fb.utils), with only the member the app sets.
 * The stand-in logs nothing, so the flag is only kept.
 */
package com.sromku.simple.fb.utils;

public class Logger
{
	public static boolean DEBUG_WITH_STACKTRACE = false;
}
