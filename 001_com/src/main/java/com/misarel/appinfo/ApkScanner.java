package com.misarel.appinfo;

/**
 * APK特征检测接口
 */
public interface ApkScanner {
	/**
	 * Checks one ApkInfo; ScanEngine counts only a return of 1 as a hit.
	 */
	public int scan(ApkInfo apkInfo);
}
