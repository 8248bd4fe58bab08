/*
 * A single lazily created engine runs a scanner array fixed at construction and returns 1 as soon
 * as any scanner returns exactly 1; any other value counts as no hit.
 */
package com.misarel.appinfo.scanner;

import android.content.Context;

import com.misarel.appinfo.ApkInfo;
import com.misarel.appinfo.ApkScanner;
import com.dalrotia.secdroid.engine.impl.apkscan.DexScanner;

/**
 * APK特征检测引擎框架
 */
public final class ScanEngine {
	private static ScanEngine instance = null;
	
	private Context context;
	private ApkScanner[] scanners;

	private ScanEngine(Context context) {
		this.context = context;
		this.scanners = new ApkScanner[] {
				new DexScanner(this.context),
				};
	}

	/**
	 * 获取单例对象
	 */
	public static ScanEngine getInstance(Context context) {
		// The Context from the first call is kept for the engine's lifetime; later contexts are
		// ignored.
		if (instance == null) {
			instance = new ScanEngine(context);
		}
		return instance;
	}

	/**
	 * 特征检测方法, 包括而不仅限于恶意APK特征检测
	 * 
	 * @return 任一检测器命中时为1, 否则为0
	 */
	public final int scan(ApkInfo item) {
		int i = 0;
		for (int j = 0; j < this.scanners.length; j++) {
			if (this.scanners[j].scan(item) == 1) {
				i = 1;
				break;
			}
		}
		return i;
	}
}
