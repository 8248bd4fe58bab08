/*
 * Tests the sync side of AcUtil: downloading the check library through update, keeping a report
 * that failed to send and sending it with the next one, handleApps deciding whether to go on or
 * exit, and the crash handler the second container installs. A server on PORT is either the
 * AntiCheatServer or the local HttpServer `fake`; both bind the same port, so only one may run at
 * a time. update() records each listener event in order and waits for the background work, so
 * `updates` can be compared whole.
 */
package com.misarel.acsdk.api;

import static com.misarel.acsdk.api.TestApps.PORT;
import static com.misarel.acsdk.api.TestApps.awaitTasks;
import static com.misarel.acsdk.api.TestApps.install;
import static com.misarel.acsdk.api.TestApps.triesToExit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.misarel.anticheat.NetworkClient;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import neo.container.impl.CrashHandler;
import neo.proxy.ContainerFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AntiCheatServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest
{
	private static final File ASSETS = new File("src/main/assets");

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Integer> updates = new ArrayList<Integer>();
	private AntiCheatServer server;
	private HttpServer fake;

	@After
	public void stopServers()
	{
		if (server != null)
			server.stop();
		if (fake != null)
			fake.stop(0);
	}

	private void update()
	{
		AcUtil.update(app, (event, info) -> updates.add(event));
		awaitTasks();
	}

	/** A check server that announces a library with the given MD5, served with the given HTTP code. */
	private void fakeServer(String libMd5, int libraryCode) throws IOException
	{
		// Binds loopback PORT, the address the update uses.
		fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		fake.createContext("/", exchange -> {
			// /check answers JSON with result 1, the given libMd5 and a libUrl that points back at
			// this server; any other path returns the same short body with libraryCode as status.
			boolean check = exchange.getRequestURI().getPath().equals("/check");
			byte[] body = (check ? "{\"result\":1,\"libMd5\":\"" + libMd5 + "\",\"libUrl\":\"http://localhost:" + PORT
					+ "/files/main.svd\"}" : "X=Lx;").getBytes();
			exchange.sendResponseHeaders(check ? 200 : libraryCode, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		fake.start();
	}

	@Test
	public void updateDownloadsANewLibraryOnce() throws Exception
	{
		server = new AntiCheatServer(PORT, ASSETS).start();
		update();
		// The first update downloads main.svd (SUCCESS), the second finds nothing to do
		// (NOT_NEED); the stored file must equal the served asset byte for byte.
		update();
		assertEquals(List.of(AcUpdateListener.UPDATE_SUCCESS, AcUpdateListener.UPDATE_NOT_NEED), updates);
		assertArrayEquals(Files.readAllBytes(new File(ASSETS, "main.svd").toPath()),
				Files.readAllBytes(new File(app.getFilesDir(), "main.svd").toPath()));
		assertTrue(new File(app.getFilesDir(), "pk2svd").exists());
	}

	@Test
	public void updateRejectsABadOrMissingLibrary() throws Exception
	{
		// Three rounds: a library served with 200 that gives FAILD and leaves no main.svd, a 404
		// that gives NET_ERROR, then a server over the empty cache dir that gives NOT_NEED.
		fakeServer("00000000000000000000000000000000", 200);
		update();
		assertFalse(new File(app.getFilesDir(), "main.svd").exists());
		fake.stop(0);
		fakeServer("00000000000000000000000000000000", 404);
		update();
		fake.stop(0);
		// Set to null so stopServers does not stop it a second time.
		fake = null;
		server = new AntiCheatServer(PORT, app.getCacheDir()).start();
		update();
		assertEquals(List.of(AcUpdateListener.UPDATE_FAILD, AcUpdateListener.UPDATE_NET_ERROR,
				AcUpdateListener.UPDATE_NOT_NEED), updates);
	}

	@Test
	public void failedReportIsKeptAndSentWithTheNext() throws Exception
	{
		install("com.memedit.core", "Editor", null, false);
		install("com.example.notes", "Notes", null, false);
		// No server is running, so the report for the editor cannot be sent and is kept in rlog.
		assertEquals(1, AcUtil.scanApps(app, ScanRange.ALL, ScanType.ALL).size());
		awaitTasks();
		assertTrue(new File(app.getFilesDir(), "rlog").exists());

		server = new AntiCheatServer(PORT, ASSETS).start();
		// Swaps the editor for the gear app, so the next report carries a new hit plus the kept
		// one.
		shadowOf(app.getPackageManager()).deletePackage("com.memedit.core");
		install("com.gearhack.speed", "Gear", null, false);
		AcUtil.scanApps(app, ScanRange.ALL, ScanType.ALL);
		awaitTasks();

		assertEquals(1, server.reports().size());
		JSONObject report = new JSONObject(server.reports().get(0));
		assertEquals("com.alnebex.zuma", report.getString("pkgName"));
		assertTrue(report.has("model") && report.has("sdk") && report.has("imei") && report.has("androidId"));
		JSONArray cheatings = report.getJSONArray("cheatings");
		// Two cheatings in one report: the new gear hit first, then the editor hit kept from rlog;
		// rlog is removed once the send succeeds.
		assertEquals(2, cheatings.length());
		assertEquals("com.gearhack.speed", cheatings.getJSONObject(0).getString("c_pkg"));
		assertEquals("变速齿轮", cheatings.getJSONObject(0).getString("c_detail"));
		assertEquals("com.memedit.core", cheatings.getJSONObject(1).getString("c_pkg"));
		assertEquals("内存修改器", cheatings.getJSONObject(1).getString("c_apk"));
		assertFalse(new File(app.getFilesDir(), "rlog").exists());
	}

	@Test
	public void handleAppsIsSafeOrReportsAndExits() throws Exception
	{
		server = new AntiCheatServer(PORT, ASSETS).start();
		// With no apps installed, handleApps returns false and the report it sends says
		// permissions are disabled.
		assertFalse(AcUtil.handleApps(app, ScanRange.ALL, ScanType.ALL));
		awaitTasks();
		assertTrue(server.reports().get(0).contains("permissions are disabled"));

		install("com.example.notes", "Notes", null, false);
		assertTrue(AcUtil.handleApps(app, ScanRange.ALL, ScanType.ALL));

		install("com.payhook.inject", "Hook", null, false);
		// A blacklisted third-party app makes handleApps return false; the queued task then tries
		// to exit, and the second report names the package.
		assertFalse(AcUtil.handleApps(app, ScanRange.THIRD, ScanType.ALL));
		assertTrue(triesToExit(TestApps::awaitTasks));
		assertTrue(server.reports().get(1).contains("com.payhook.inject"));
	}

	@Test
	public void crashHandlerIsInstalledOnceAndRecordsTheCrash() throws Exception
	{
		List<Throwable> earlier = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Installs a recording handler as the earlier default and restores the real one in
		// finally, so later tests keep the JVM's handler.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> earlier.add(ex));
		try {
			// Clears the cached container so that postJson builds a new one, which installs the
			// CrashHandler.
			ContainerFactory.clearSecondCachedContainer();
			NetworkClient.postJson(app, "http://localhost:" + PORT + "/check", new JSONObject());
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			assertTrue(handler instanceof CrashHandler);
			ContainerFactory.clearSecondCachedContainer();
			// A rebuilt container finds a CrashHandler already in place and leaves the same
			// instance.
			ContainerFactory.buildSecondContainer(app);
			assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());

			RuntimeException crash = new IllegalStateException("boom");
			handler.uncaughtException(Thread.currentThread(), crash);
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
			// Both crashes are stored under app_crash with device details, and the first one also
			// reached the earlier handler.
			JSONArray records = new JSONObject(CrashHandler.fetchStr(app, "app_crash")).getJSONArray("app_crash");
			assertEquals(2, records.length());
			assertTrue(records.getString(0).contains("boom") && records.getString(0).contains("Android.MODEL"));
			assertSame(crash, earlier.get(0));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}
}
