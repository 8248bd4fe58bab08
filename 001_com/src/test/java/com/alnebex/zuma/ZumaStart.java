package com.alnebex.zuma;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.server.AntiCheatServer;

/**
 * The README's start, not a test: Android (here Robolectric) launches Zuma on a device with a few
 * ordinary apps installed and running, next to the anti-cheat server stand-in; the app's log goes to
 * stdout until the blacklist update and the first background scan have come back.
 */
@RunWith(RobolectricTestRunner.class)
public class ZumaStart
{
	@Test
	public void start() throws Exception
	{
		// Sends the app's log to stdout, so the launch can be followed live.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// Two ordinary packages, each installed and listed as running, give the process scan
		// something harmless to go through.
		for (String pkg : new String[] { "com.android.browser", "com.android.music" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app.getPackageManager()).installPackage(info);
			// The pid is running.size() + 100, which gives 100 and 101, one per process.
			ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(pkg, running.size() + 100, new String[] { pkg });
			running.add(process);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);

		// The server has to be up before setup, because the launch starts the blacklist update at
		// once.
		AntiCheatServer server = new AntiCheatServer(AntiCheatServer.DEFAULT_PORT, new File("src/main/assets")).start();
		try {
			Robolectric.buildActivity(Zuma.class).setup();
			long end = System.currentTimeMillis() + 60000;
			// Gives up after 60 seconds even if a line never appears. Each pass idles the main
			// looper, because results are delivered there.
			while (System.currentTimeMillis() < end && !(logged("updateComplete") && logged("APK name"))) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(100);
			}
		} finally {
			server.stop();
		}
	}

	private static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyTag")) {
			if (item.msg.contains(text))
				return true;
		}
		return false;
	}
}
