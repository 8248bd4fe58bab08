// Stand-in for Umeng push, which can't be had here (see README).
package com.umeng.message;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng push agent: no push service here; it keeps and logs whether push was
 * enabled and the app start was told.
 */
public class PushAgent
{
	private static final String TAG = "PushAgent";
	private static PushAgent instance;

	public boolean enabled;
	public boolean appStarted;

	public static synchronized PushAgent getInstance(Context context)
	{
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void enable()
	{
		// Sets a flag only; Umeng registers for push.
		enabled = true;
		Log.i(TAG, "enable");
	}

	public void onAppStart()
	{
		appStarted = true;
		Log.i(TAG, "onAppStart");
	}
}
