/*
 * Stand-in for simple-fb's OnLoginListener (com.sromku.simple.fb.listeners), with only the members
 * the app overrides. The stand-in login only ever calls onLogin.
 */
package com.sromku.simple.fb.listeners;

import com.sromku.simple.fb.Permission;

public interface OnLoginListener
{
	void onLogin();

	void onNotAcceptingPermissions(Permission.Type type);

	void onThinking();

	void onException(Throwable throwable);

	void onFail(String reason);
}
