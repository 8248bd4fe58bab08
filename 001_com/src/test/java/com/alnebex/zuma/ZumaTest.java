/*
 * Robolectric tests that launch the Zuma activity and check what it exposes to the game through
 * static CBGamePlatformApi calls, what it records in UMGameAgent.events and the logs, and how the
 * cheat scan, pay and exit flows behave. A test instance gets one controller, launch() drives it
 * through setup, and later lifecycle calls in the same test act on that activity. Work posted back
 * to the main thread only runs when the main looper is idled, so several tests idle once or poll
 * with idleUntil. The @After hook clears static pay state and stops any server the test started.
 */
package com.alnebex.zuma;

import static com.misarel.acsdk.api.TestApps.PORT;
import static com.misarel.acsdk.api.TestApps.install;
import static com.misarel.acsdk.api.TestApps.triesToExit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alnebex.platform.api.CBGamePlatformApi;
import com.alnebex.platform.api.DefinedData;
import com.misarel.acsdk.api.TestApps;
import com.umeng.analytics.game.UMGameAgent;
import com.umeng.message.PushAgent;

import cn.egame.terminal.paysdk.EgamePay;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AntiCheatServer;

@RunWith(RobolectricTestRunner.class)
public class ZumaTest
{
	/**
	 * Built per test instance; pause, stop and destroy in a test act on the same activity that
	 * launch() returned.
	 */
	private final ActivityController<Zuma> controller = Robolectric.buildActivity(Zuma.class);
	private AntiCheatServer server;

	@After
	public void stopServer()
	{
		// EgamePay's paid flag is static, so it is cleared here after the pay test turns it on;
		// otherwise later tests would start out paid.
		EgamePay.setPaidForTest(false);
		if (server != null)
			server.stop();
	}

	private Zuma launch()
	{
		// setup() runs the activity through create, start and resume, so launch-time work such as
		// the analytics init and the onResume event has already happened on return.
		return controller.setup().get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastLog(String tag)
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
		// Returns "" for a tag with no entries, so the following assertEquals fails with a
		// readable mismatch instead of an index exception.
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}

	private static String lastEvent()
	{
		// Reads under the list's own lock; an empty list still throws here.
		synchronized (UMGameAgent.events) {
			return UMGameAgent.events.get(UMGameAgent.events.size() - 1);
		}
	}

	/**
	 * Polls for up to 30 s, idling the main looper every 50 ms so callbacks posted by background
	 * threads get to run; the final assert fails the test on timeout instead of letting it
	 * continue.
	 */
	private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void launchStartsEngineChannelDataAnalyticsAndUpdate() throws Exception
	{
		// The update started at launch needs a server on PORT that serves the files in
		// src/main/assets.
		server = new AntiCheatServer(PORT, new File("src/main/assets")).start();
		Zuma zuma = launch();

		assertTrue(shadowOf(zuma).getContentView() instanceof Cocos2dxGLSurfaceView);
		assertEquals(Build.MODEL, DefinedData.getDefinedData("PhoneModel"));
		assertEquals("Zuma", DefinedData.getDefinedData("AppName"));
		assertEquals("1.0", DefinedData.getDefinedData("VersionName"));
		assertEquals("egame", DefinedData.getDefinedData("UMENG_CHANNEL"));
		List<java.util.HashMap<String, String>> payList = CBGamePlatformApi.payList;
		// The 13 pay items must be the last 13 entries, in payCodes order: with 20 entries,
		// payList[7..19] is compared to payCodes[0..12].
		for (int i = 0; i < 13; i++) {
			assertEquals(CBGamePlatformApi.payCodes[i], payList.get(payList.size() - 13 + i).get("toolsAlias"));
		}
		assertTrue(UMGameAgent.events.contains("init com.alnebex.zuma"));
		assertTrue(PushAgent.getInstance(zuma).enabled && PushAgent.getInstance(zuma).appStarted);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.dalrotia.plugin.action.APP_STARTED".equals(i.getAction())));
		idleUntil(() -> ShadowLog.getLogsForTag("MyTag").stream().anyMatch(l -> l.msg.contains("updateComplete")));
		// The regex accepts only status 0 or 2 in the updateComplete line.
		assertTrue(ShadowLog.getLogsForTag("MyTag").stream().anyMatch(l -> l.msg.matches(".*updateComplete, status = [02] .*")));
	}

	@Test
	public void runningCheatShowsTheExitToastThenExits() throws Exception
	{
		install("com.memedit.core", "Editor", null, false);
		install("com.example.notes", "Notes", null, false);
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the editor package is given a running process; the notes app is installed but not
		// running.
		shadowOf(am).setProcesses(List.of(new ActivityManager.RunningAppProcessInfo("com.memedit.core", 200, new String[] { "com.memedit.core" })));
		launch();
		// Waits until the exit warning toast is the latest one, which proves the running editor
		// was detected.
		idleUntil(() -> "发现数据修改器，游戏将在三秒后自动退出！".equals(ShadowToast.getTextOfLatestToast()));
		// Advances the main looper by the 3 s before the exit and drains the AsyncTasks;
		// triesToExit turns the System.exit call into a true result.
		assertTrue(triesToExit(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
			TestApps.awaitTasks();
		}));
	}

	@Test
	public void progressDialogShowsAndDismissesPauseReachesAnalyticsAndDestroyEndsTheScan() throws Exception
	{
		// Snapshot of live threads before launch, so the scan thread the activity starts can be
		// told apart from earlier ones.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Zuma zuma = launch();
		assertEquals("onResume", lastEvent());
		zuma.showProgressDialog("加载中");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		zuma.dismissProgressDialog();
		assertFalse(dialog.isShowing());
		controller.pause();
		assertEquals("onPause", lastEvent());

		// A scan thread is a new thread whose class is nested inside Zuma; exactly one must exist
		// after pause.
		List<Thread> scans = Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t) && t.getClass().getEnclosingClass() == Zuma.class).toList();
		assertEquals(1, scans.size());
		// Destroy must end the scan: the thread gets 10 s to finish after destroy.
		controller.stop().destroy();
		scans.get(0).join(10000);
		assertFalse(scans.get(0).isAlive());
	}

	@Test
	public void payAnswersTheGameUnpaidOrPaidWithStatistics()
	{
		launch();
		// Unpaid, pay(2) answers the native callback with status -500; idle() is needed because
		// the callback is posted to the main looper.
		CBGamePlatformApi.pay(2);
		idle();
		assertEquals("nativePayCallback status=-500 电信爱游戏", lastLog("cocos2dcpp"));

		EgamePay.setPaidForTest(true);
		CBGamePlatformApi.pay(2);
		idle();
		assertEquals("nativePayCallback status=0 电信爱游戏", lastLog("cocos2dcpp"));
		assertEquals("pay 10.0 5100567 1 1.0 5", lastEvent());
	}

	@Test
	public void deviceInfoForTheGame()
	{
		Zuma zuma = launch();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
				android.Manifest.permission.READ_PHONE_NUMBERS);
		TelephonyManager tm = (TelephonyManager) zuma.getSystemService(Context.TELEPHONY_SERVICE);
		// The +86 prefix is stripped: getPhoneNum returns the remaining 11 digits.
		shadowOf(tm).setLine1Number("+8613800138000");
		assertEquals("13800138000", CBGamePlatformApi.getPhoneNum());
		// Each row pairs an IMSI with the SIM type expected from checkWhatsTheSIMType; the last
		// row expects 0.
		String[][] sims = { { "460001234567890", "1" }, { "460031234567890", "2" }, { "460011234567890", "3" }, { "310260000000000", "0" } };
		for (String[] sim : sims) {
			shadowOf(tm).setSubscriberId(sim[0]);
			assertEquals(Integer.parseInt(sim[1]), CBGamePlatformApi.checkWhatsTheSIMType(zuma));
		}
		// getPhoneImsi returns the subscriber id set last, from the table's final row.
		assertEquals("310260000000000", CBGamePlatformApi.getPhoneImsi());
		android.util.DisplayMetrics dm = zuma.getResources().getDisplayMetrics();
		// Reported as width*height, for example 480*800 for a 480-pixel-wide, 800-pixel-high
		// display.
		assertEquals(dm.widthPixels + "*" + dm.heightPixels, CBGamePlatformApi.getDisplayMetrics());
		assertEquals("open", CBGamePlatformApi.getNetworkState());
		// With no active network the state flips from "open" to "close".
		shadowOf((ConnectivityManager) zuma.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("close", CBGamePlatformApi.getNetworkState());
		assertEquals("1", CBGamePlatformApi.getVersionCode());
	}

	@Test
	public void openWebAndShareStartTheirIntents() throws Exception
	{
		Zuma zuma = launch();
		CBGamePlatformApi.openWeb("http://localhost/more");
		Intent web = shadowOf(zuma).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://localhost/more"), web.getData());

		CBGamePlatformApi.shareToApp("高分", "/no/such/picture.png");
		// The started activity wraps the share intent in EXTRA_INTENT, so the text and stream are
		// read from the inner intent.
		Intent share = shadowOf(zuma).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("高分", share.getStringExtra(Intent.EXTRA_TEXT));
		// A picture path that does not exist leaves EXTRA_STREAM unset; the created cache file
		// below is attached as a file Uri.
		assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
		File picture = new File(zuma.getCacheDir(), "shot.png");
		picture.createNewFile();
		CBGamePlatformApi.shareToApp("高分", picture.getPath());
		share = shadowOf(zuma).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void levelsReachAnalyticsAndExitGameAsksFirst()
	{
		Zuma zuma = launch();
		CBGamePlatformApi.startLevel("3");
		CBGamePlatformApi.failLevel("3");
		CBGamePlatformApi.finishLevel("3");
		List<String> events = UMGameAgent.events;
		// The three level calls must be the last three analytics events, in call order.
		assertEquals(List.of("startLevel 3", "failLevel 3", "finishLevel 3"), events.subList(events.size() - 3, events.size()));
		CBGamePlatformApi.viewMoreGames();
		assertTrue(lastLog("CheckTool").startsWith("more games"));

		// exitGame asks first: the negative button keeps the activity running, the positive one
		// tries to exit and finishes it.
		CBGamePlatformApi.exitGame();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(zuma.isFinishing());
		CBGamePlatformApi.exitGame();
		assertTrue(triesToExit(() -> {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}));
		assertTrue(zuma.isFinishing());
	}
}
