/*
 * Stand-in for simple-fb's Permission (com.sromku.simple.fb), with only the members the app uses.
 */
package com.sromku.simple.fb;

public enum Permission
{
	EMAIL;

	public enum Type
	{
	}
}
