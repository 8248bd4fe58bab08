// Stand-in for Umeng game analytics, which can't be had here (see README).
package com.umeng.analytics.game;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng game analytics agent: it keeps each event it is told, in order, and logs it.
 */
public class UMGameAgent
{
	private static final String TAG = "UMGameAgent";
	/**
	 * Only this stub keeps events; Umeng's agent uploads them instead.
	 */
	public static final List<String> events = new ArrayList<String>();

	private static void record(String event)
	{
		synchronized (events) {
			events.add(event);
		}
		Log.i(TAG, event);
	}

	public static void setDebugMode(boolean debug)
	{
		record("setDebugMode " + debug);
	}

	public static void init(Context context)
	{
		record("init " + context.getPackageName());
	}

	public static void setAutoLocation(boolean auto)
	{
		record("setAutoLocation " + auto);
	}

	public static void onResume(Context context)
	{
		record("onResume");
	}

	public static void onPause(Context context)
	{
		record("onPause");
	}

	public static void startLevel(String level)
	{
		record("startLevel " + level);
	}

	public static void failLevel(String level)
	{
		record("failLevel " + level);
	}

	public static void finishLevel(String level)
	{
		record("finishLevel " + level);
	}

	public static void pay(double money, String item, int number, double price, int source)
	{
		record("pay " + money + " " + item + " " + number + " " + price + " " + source);
	}
}
