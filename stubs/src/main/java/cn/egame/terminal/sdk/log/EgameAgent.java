// Stand-in for China Telecom game statistics agent, which can't be had here (see README).
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the China Telecom game statistics agent: it logs the session events it is told.
 */
public class EgameAgent
{
	private static final String TAG = "EgameAgent";

	public static void onResume(Context context)
	{
		Log.i(TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context)
	{
		Log.i(TAG, "onPause " + context.getClass().getName());
	}
}
