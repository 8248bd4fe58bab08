package com.misarel.acsdk.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Test helper: installs apps and writes their APK files, waits for background tasks, guards exits. */
public final class TestApps
{
	/**
	 * Fixed loopback port shared by AntiCheatServer and fakeServer, so tests using it cannot run
	 * in parallel.
	 */
	public static final int PORT = 19080;

	public static ApplicationInfo install(String pkg, CharSequence label, File apk, boolean system)
	{
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = pkg;
		ai.nonLocalizedLabel = label;
		// FLAG_SYSTEM marks a system app, which the THIRD range leaves out.
		ai.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		if (apk != null) {
			// Without an apk the app has no source dir, and scans must cope with that.
			ai.sourceDir = ai.publicSourceDir = apk.getPath();
		}
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		return ai;
	}

	/** Writes a zip whose entries are given as name, content (String or byte[]), name, content... */
	public static File apk(String name, Object... entries) throws IOException
	{
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			// Entries come as name/content pairs. An odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entries.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	/** Waits until the queued AsyncTasks have run, then runs their results on the main looper. */
	public static void awaitTasks()
	{
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so the latch opens only after every task queued
		// before it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			assertTrue(done.await(60, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action with System.exit refused; true when it tried to exit. */
	public static boolean triesToExit(Runnable action)
	{
		// Refuses only exits; checkPermission allows everything else.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (RuntimeException e) {
			// The exit may surface wrapped in another exception, so the whole cause chain is
			// searched.
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof SecurityException && t.getMessage().startsWith("exit"))
					return true;
			}
			throw e;
		} finally {
			// Always removed, so later code can exit normally.
			System.setSecurityManager(null);
		}
	}
}
