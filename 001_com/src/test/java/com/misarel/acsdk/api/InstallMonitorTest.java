/*
 * Checks that AcUtil.startInstallMonitor checks each package named in a PACKAGE_ADDED broadcast
 * and passes cheat hits to the listener, and that stopInstallMonitor ends this. added() sends the
 * broadcast and idles the main looper, so the receiver has run before the test asserts.
 */
package com.misarel.acsdk.api;

import static com.misarel.acsdk.api.TestApps.apk;
import static com.misarel.acsdk.api.TestApps.install;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallMonitorTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private void added(String pkg)
	{
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addedCheatReachesTheListenerUntilStopped() throws Exception
	{
		List<CheatingItem> found = new ArrayList<CheatingItem>();
		AcUtil.startInstallMonitor(app, found::add);
		// This package is not installed, yet it is reported by its name alone.
		added("com.payhook.inject");
		install("com.renamed.hook", "Hook", apk("hook.apk", "classes.dex", "Lcom/payhook/inject/BillingHook;"), false);
		added("com.renamed.hook");
		install("com.example.notes", "Notes", apk("notes.apk", "classes.dex", "Lcom/example/notes/Main;"), false);
		added("com.example.notes");
		// Two hits: the uninstalled package matched by name and the renamed app matched through
		// its dex; the notes app adds none.
		assertEquals(2, found.size());
		assertEquals("支付破解助手", found.get(0).apkName);
		assertEquals("Trojan.PayHook.C", found.get(1).details);

		AcUtil.stopInstallMonitor(app);
		// After stopping, the same broadcast that was reported before adds nothing.
		added("com.payhook.inject");
		assertEquals(2, found.size());
	}
}
