/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser (com.facebook.model): a type only, as the
 * app reads nothing from it.
 */
package com.facebook.model;

public interface GraphUser
{
}
