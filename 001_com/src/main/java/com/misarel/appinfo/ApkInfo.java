package com.misarel.appinfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.misarel.anticheat.AppLabelResolver;

import java.io.Serializable;

/**
 * APK信息, 也作为扫描中所需要的数据
 * 
 * @see ApkScanner#scan(ApkInfo)
 */
public final class ApkInfo implements Serializable {
	private String label;
	private String signature;
	private String packageName;
	private String sourceDir;

	public ApkInfo() {
	}

	/**
	 * Stores the package name and public source path. The label stays null until setLabel is
	 * called, and signature holds what AppLabelResolver.getAppLabel returns for the package.
	 */
	public ApkInfo(Context c, ApplicationInfo appInfo) {
		this.signature = AppLabelResolver.getAppLabel(c, appInfo.packageName);
		this.packageName = appInfo.packageName;
		this.sourceDir = appInfo.publicSourceDir;
	}

	public final String getSignature() {
		return signature;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSourceDir() {
		return sourceDir;
	}

	public final String getLabel() {
		return label;
	}
}
