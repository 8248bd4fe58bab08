/*
 * Public entry point of the SDK. It loads a package-name table (pk2svd, JSON keyed by package
 * name) into shared static state, then scans installed, third-party or running apps in up to three
 * stages and reports any hits through SyncHelper. The stages run in a fixed order: name lookup in
 * valueMap, then ScanEngine, then similarity matching against hash sets taken from the same table.
 * Each later stage runs only when the earlier ones found nothing and the ScanType allows it.
 * valueMap, simHashList, pHashList and mListener are package-visible statics that
 * PackageAddedReceiver also uses, and startInstallMonitor registers that receiver to check newly
 * added packages the same way.
 */
package com.misarel.acsdk.api;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.misarel.anticheat.SyncHelper;
import com.misarel.appinfo.ApkInfo;
import com.misarel.appinfo.scanner.ScanEngine;
import com.misarel.similar.engine.ApkSimilarityChecker;
import com.misarel.similar.engine.SimilarApkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcUtil {

	/**
	 * Set by startInstallMonitor and called by PackageAddedReceiver on each hit; null when nobody
	 * is listening.
	 */
	static AcInstallListener mListener = null;
	/**
	 * At most one receiver registered through this class at a time; startInstallMonitor replaces
	 * it.
	 */
	private static PackageAddedReceiver mApkReceiver = null;

	/**
	 * Maps a package name to a JSONArray of entries; filled lazily from pk2svd on the first scan
	 * or broadcast, and only merged into, never cleared, afterwards.
	 */
	static Map valueMap = new HashMap();
	/**
	 * Filled by getSimHashs from every valueMap entry and passed to the similarity check.
	 */
	static Set simHashList = new HashSet();
	static Set pHashList = new HashSet();

	/**
	 * 读InputStream转换成String
	 * 
	 * @throws IOException
	 */
	static String convertStreamToString(InputStream is) throws IOException {
		// A null stream yields an empty string instead of an exception.
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;
			try {
				// Each line gets a trailing newline, so line endings become \n and the text ends
				// with one, e.g. "a\r\nb" becomes "a\nb\n".
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				// The stream is closed here even when reading fails, so callers must not reuse it.
				is.close();
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * Adds every key into the shared valueMap and returns that same map, so repeated calls merge
	 * entries rather than replace them. Throws when the text is not a JSON object, so that the
	 * caller deletes the bad copy and valueMap stays a map.
	 */
	static Map getMap(String json) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			Iterator it = jsonObj.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object value = jsonObj.get(key);
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (JSONException e) {
			e.printStackTrace();
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Collects simhash_res_new and simhash_icon from every entry of every array in map, but only
	 * while one of the two sets is still empty; once both hold values, later calls do nothing even
	 * if map has grown. An entry missing simhash_icon still has its resource hash added, because
	 * that key is read first. Each map value must be a JSONArray of JSONObjects, or the cast
	 * throws.
	 */
	static void getSimHashs(Map map) {
		if (simHashList.isEmpty() || pHashList.isEmpty()) {
			for (Iterator iter = map.values().iterator(); iter.hasNext();) {
				JSONArray jv = (JSONArray) iter.next();
				for (int i = 0; i < jv.length(); i++) {
					try {
						JSONObject jsonObj = (JSONObject) jv.get(i);
						simHashList.add(jsonObj.getString("simhash_res_new"));
						pHashList.add(jsonObj.getString("simhash_icon"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 获取应用信息
	 * 
	 * @param context
	 *            上下文
	 * @param range
	 *            扫描范围
	 * @param type
	 *            扫描类型
	 * @param isExit
	 *            发现结果后是否自动完全退出当前进程
	 * @return List<CheatingItem>
	 */
	private static List handleApps(Context context, ScanRange range, ScanType type, Boolean isExit) {

		List cheatItems = new ArrayList();
		// Flag 0 returns basic info for every installed application the caller can see.
		List packages = context.getPackageManager().getInstalledApplications(0);

		{
			// A list with one entry or none is treated as blocked access. A single placeholder
			// item is reported with no callback, so the process never exits here, and the caller
			// still gets a non-empty list.
			if (packages.size() <= 1) {
				CheatingItem item = new CheatingItem();
				item.apkName = "Unknown";
				item.pkgName = "Unknown";
				item.filePath = "Unknown";
				item.details = "The App permissions are disabled by 3rd-party application!";
				cheatItems.add(item);
				SyncHelper.startSync(context, null, 1, cheatItems);
			} else {
				// Loaded once per process: on first use the bundled asset is copied to internal
				// storage, and then the internal copy is parsed. Any failure deletes that copy, so
				// the next attempt copies the asset again; valueMap can then stay empty and name
				// matching finds nothing.
				if (valueMap.isEmpty()) {
					try {
						String pk2svdPath = context.getFilesDir() + "/pk2svd";
						File file = new File(pk2svdPath);
						if (!file.exists()) {
							InputStream pk2svdFileIs = context.getAssets().open("pk2svd");
							SyncHelper.saveStream(context, pk2svdFileIs, "pk2svd");
						}
						InputStream fis = context.openFileInput("pk2svd");
						String str = convertStreamToString(fis);
						valueMap = getMap(str);
					} catch (Exception e) {
						context.deleteFile("pk2svd");
					}
				}
				// Name matching runs for every ScanType and collects every matching package, while
				// the ScanEngine and similarity stages stop at their first hit.
				if (range == ScanRange.ALL) {
					for (int i = 0; i < packages.size(); i++) {
						ApplicationInfo item = (ApplicationInfo) packages.get(i);
						// The host app is excluded. The first element of the package's JSONArray
						// supplies apk_name for both apkName and details; a malformed entry yields
						// "Empty" rather than dropping the hit.
						if (!item.packageName.equals(context.getPackageName()) && valueMap.containsKey(item.packageName)) {
							CheatingItem citem = new CheatingItem();
							try {
								JSONObject jsonObj = (JSONObject) ((JSONArray) valueMap.get(item.packageName)).get(0);
								citem.apkName = jsonObj.getString("apk_name");
								citem.details = jsonObj.getString("apk_name");
							} catch (JSONException e) {
								citem.apkName = "Empty";
								citem.details = "Empty";
								e.printStackTrace();
							}
							citem.pkgName = item.packageName;
							citem.filePath = item.sourceDir;
							cheatItems.add(citem);
						}
					}
					// Runs only when name matching found nothing; SIMSCAN skips this stage, and
					// VSCAN skips the similarity stage below.
					if (cheatItems.size() == 0 && (type == ScanType.VSCAN || type == ScanType.ALL)) {
						for (int i = 0; i < packages.size(); i++) {
							ApplicationInfo item = (ApplicationInfo) packages.get(i);
							if (item.packageName.equals(context.getPackageName()))
								continue;
							ApkInfo apkInfo = new ApkInfo(context, item);
							int ret = ScanEngine.getInstance(context).scan(apkInfo);
							if (ret == 1) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = apkInfo.getLabel();
								citem.pkgName = apkInfo.getPackageName();
								citem.filePath = apkInfo.getSourceDir();
								citem.details = apkInfo.getSignature();
								cheatItems.add(citem);
								break;
							}
						}
					}
					if (cheatItems.size() == 0 && (type == ScanType.SIMSCAN || type == ScanType.ALL)) {
						// The hash sets are built before the checker is initialized; the loop
						// reads ApkSimilarityChecker.apkInfos after refreshApkInfos has been given
						// this range's package list.
						getSimHashs(valueMap);
						ApkSimilarityChecker.initialize(context);
						ApkSimilarityChecker.refreshApkInfos(context, packages);
						for (int i = 0; i < ApkSimilarityChecker.apkInfos.size(); i++) {
							SimilarApkInfo info = (SimilarApkInfo) ApkSimilarityChecker.apkInfos.get(i);
							if (ApkSimilarityChecker.isSimilarApk(info, simHashList, pHashList)) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = info.getName();
								citem.pkgName = info.getPackageName();
								citem.filePath = info.getSourceDir();
								citem.details = info.getName();
								cheatItems.add(citem);
								break;
							}
						}
					}
				} else if (range == ScanRange.THIRD) {
					// thirdApps holds every non-system app other than the host, including name
					// matches, and it is the only input to the later stages.
					List thirdApps = new ArrayList();
					int count = packages.size();
					for (int i = 0; i < count; i++) {
						ApplicationInfo item = (ApplicationInfo) packages.get(i);
						// A package counts as third-party only when FLAG_SYSTEM is clear, so
						// updated system apps, which keep that flag, are left out.
						if ((item.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && !item.packageName.equals(context.getPackageName())) {
							thirdApps.add(item);
							if (valueMap.containsKey(item.packageName)) {
								CheatingItem citem = new CheatingItem();
								try {
									JSONObject jsonObj = (JSONObject) ((JSONArray) valueMap.get(item.packageName)).get(0);
									citem.apkName = jsonObj.getString("apk_name");
									citem.details = jsonObj.getString("apk_name");
								} catch (JSONException e) {
									citem.apkName = "Empty";
									citem.details = "Empty";
									e.printStackTrace();
								}
								citem.pkgName = item.packageName;
								citem.filePath = item.sourceDir;
								cheatItems.add(citem);
							}
						}
					}
					if (cheatItems.size() == 0 && (type == ScanType.VSCAN || type == ScanType.ALL)) {
						for (int i = 0; i < thirdApps.size(); i++) {
							ApplicationInfo item = (ApplicationInfo) thirdApps.get(i);
							if (item.packageName.equals(context.getPackageName()))
								continue;
							ApkInfo apkInfo = new ApkInfo(context, item);
							int ret = ScanEngine.getInstance(context).scan(apkInfo);
							if (ret == 1) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = apkInfo.getLabel();
								citem.pkgName = apkInfo.getPackageName();
								citem.filePath = apkInfo.getSourceDir();
								citem.details = apkInfo.getSignature();
								cheatItems.add(citem);
								break;
							}
						}
					}
					if (cheatItems.size() == 0 && (type == ScanType.SIMSCAN || type == ScanType.ALL)) {
						getSimHashs(valueMap);
						ApkSimilarityChecker.initialize(context);
						ApkSimilarityChecker.refreshApkInfos(context, thirdApps);
						for (int i = 0; i < ApkSimilarityChecker.apkInfos.size(); i++) {
							SimilarApkInfo info = (SimilarApkInfo) ApkSimilarityChecker.apkInfos.get(i);
							if (ApkSimilarityChecker.isSimilarApk(info, simHashList, pHashList)) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = info.getName();
								citem.pkgName = info.getPackageName();
								citem.filePath = info.getSourceDir();
								citem.details = info.getName();
								cheatItems.add(citem);
								break;
							}
						}
					}
				} else if (range == ScanRange.RUNNING) {
					// Running packages come from process records, and each record can list several
					// packages. Matches get an empty filePath because no ApplicationInfo is looked
					// up for them.
					ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
					List<RunningAppProcessInfo> runningAppProcessesList = am.getRunningAppProcesses();
					List runningApps = new ArrayList();
					List runningPkgs = new ArrayList();
					for (int i = 0; i < runningAppProcessesList.size(); i++) {
						RunningAppProcessInfo item = runningAppProcessesList.get(i);
						for (int j = 0; j < item.pkgList.length; j++) {
							if (item.pkgList[j].equals(context.getPackageName()))
								continue;
							if (valueMap.containsKey(item.pkgList[j])) {
								CheatingItem citem = new CheatingItem();
								try {
									JSONObject jsonObj = (JSONObject) ((JSONArray) valueMap.get(item.pkgList[j])).get(0);
									citem.apkName = jsonObj.getString("apk_name");
									citem.details = jsonObj.getString("apk_name");
								} catch (JSONException e) {
									citem.apkName = "Empty";
									citem.details = "Empty";
									e.printStackTrace();
								}
								citem.pkgName = item.pkgList[j];
								citem.filePath = "";
								cheatItems.add(citem);
							} else {
								try {
									String pkg = item.pkgList[j];
									// runningPkgs keeps a package listed by several processes from
									// being looked up and scanned twice; a package the
									// PackageManager no longer knows is skipped.
									if (!runningPkgs.contains(pkg)) {
										runningPkgs.add(pkg);
										ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
										runningApps.add(appInfo);
									}
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					if (cheatItems.size() == 0 && (type == ScanType.VSCAN || type == ScanType.ALL)) {
						for (int i = 0; i < runningApps.size(); i++) {
							ApplicationInfo item = (ApplicationInfo) runningApps.get(i);
							ApkInfo apkInfo = new ApkInfo(context, item);
							int ret = ScanEngine.getInstance(context).scan(apkInfo);
							if (ret == 1) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = apkInfo.getLabel();
								citem.pkgName = apkInfo.getPackageName();
								citem.filePath = apkInfo.getSourceDir();
								citem.details = apkInfo.getSignature();
								cheatItems.add(citem);
								break;
							}
						}
					}
					if (cheatItems.size() == 0 && (type == ScanType.SIMSCAN || type == ScanType.ALL)) {
						getSimHashs(valueMap);
						ApkSimilarityChecker.initialize(context);
						ApkSimilarityChecker.refreshApkInfos(context, runningApps);
						for (int i = 0; i < ApkSimilarityChecker.apkInfos.size(); i++) {
							SimilarApkInfo info = (SimilarApkInfo) ApkSimilarityChecker.apkInfos.get(i);
							if (ApkSimilarityChecker.isSimilarApk(info, simHashList, pHashList)) {
								CheatingItem citem = new CheatingItem();
								citem.apkName = info.getName();
								citem.pkgName = info.getPackageName();
								citem.filePath = info.getSourceDir();
								citem.details = info.getName();
								cheatItems.add(citem);
								break;
							}
						}
					}
				}
				// Reports with type 1 only when something was found. When isExit is true, the
				// process exits once the report completes.
				if (cheatItems.size() > 0) {
					// 1 为cheater
					SyncHelper.startSync(context, new UpdateExitCallback(isExit), 1, cheatItems);
				}
			}
		}
		// Holds only hits, or the single placeholder; it is empty when nothing was found.
		return cheatItems;
	}

	/**
	 * 获取应用信息,然后上报
	 * 
	 * @param context
	 *            上下文
	 * @param range
	 *            扫描范围
	 * @param type
	 *            扫描类型
	 * @return boolean为true时表示手机安全
	 */
	public static boolean handleApps(Context context, ScanRange range, ScanType type) {
		// Passing true lets the report callback exit the process after a hit; the placeholder case
		// reports without a callback and returns false without exiting.
		List list = handleApps(context, range, type, true);
		return list.isEmpty();
	}

	/**
	 * 获取应用信息
	 * 
	 * @param context
	 *            上下文
	 * @param range
	 *            扫描范围
	 * @param type
	 *            扫描类型
	 * @return List<CheatingItem>
	 * @see CheatingItem
	 */
	public static List scanApps(Context context, ScanRange range, ScanType type) {
		// Performs the same scan and report, but the callback never exits, so the caller decides
		// what to do with the items.
		return handleApps(context, range, type, false);
	}

	/**
	 * 免杀应用安装监听，安装应用只有监听到安装免杀列表中的推广应用才会回调，然后可主动退出应用
	 */
	public static void startInstallMonitor(Context context, AcInstallListener l) {
		mListener = l;
		try {
			// Unregister failures, such as a receiver registered on another Context, are swallowed
			// so that a new receiver can still be registered.
			if (mApkReceiver != null) {
				context.unregisterReceiver(mApkReceiver);
			}
		} catch (Exception e) {
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		// ACTION_PACKAGE_ADDED intents carry a package: URI, so without this scheme the filter
		// would match none of them.
		filter.addDataScheme("package");
		mApkReceiver = new PackageAddedReceiver();
		// Registered on the given Context, so stopInstallMonitor should be passed the same
		// Context.
		context.registerReceiver(mApkReceiver, filter);
	}

	public static void stopInstallMonitor(Context context) {
		try {
			// State is cleared only after unregisterReceiver succeeds; a failure leaves
			// mApkReceiver and mListener as they were.
			if (mApkReceiver != null) {
				context.unregisterReceiver(mApkReceiver);
				mApkReceiver = null;
				mListener = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 更新黑名单的接口
	 */
	public static void update(Context context, AcUpdateListener listener) {
		// Uses sync type 0 with no item list, unlike the type 1 reports from scans; the listener
		// receives the code and message unchanged.
		SyncHelper.startSync(context, new UpdateForwardCallback(listener), 0, null);
	}
}
