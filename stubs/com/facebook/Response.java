/*
 * Stand-in for the Facebook Android SDK 3.x Response (com.facebook): a type only, as the app reads
 * nothing from it.
 */
package com.facebook;

public class Response
{
}
