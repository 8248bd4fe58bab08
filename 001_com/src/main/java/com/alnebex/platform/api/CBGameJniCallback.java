/*
 * Declares the static native entry points that Java code calls to report init, login, logout,
 * float menu and payment results, each with a status code and extra text.
 */
package com.alnebex.platform.api;

public class CBGameJniCallback
{
	public static native void nativeInitResultCallback(int status, String extraData);
	public static native void nativeLoginResultCallback(int status, String account, String token, String extraData);
	public static native void nativeLogoutCallback(int status, String extraData);
	public static native void nativeFloatMenuCallback(int status, String extraData);
	public static native void nativePayCallback(int status, String extraData);
}
