package com.misarel.acsdk.api;

/**
 * 手机中安装应用的扫描范围
 * 
 * @see AcUtil
 * 
 */
public enum ScanRange {
	/**
	 * 手机中安装的所有应用
	 */
	ALL,
	/**
	 * 第三方安装应用
	 */
	THIRD,
	/**
	 * 正在运行的应用
	 */
	RUNNING
}
