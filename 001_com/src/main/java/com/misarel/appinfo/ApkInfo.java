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
	private String signature;
	private String label;
	private String packageName;
	private String sourceDir;

	public ApkInfo() {
	}

	/**
	 * Stores the package name, public source path and the app's label. The signature stays null
	 * until a scanner sets it.
	 */
	public ApkInfo(Context c, ApplicationInfo appInfo) {
		this.label = AppLabelResolver.getAppLabel(c, appInfo.packageName);
		this.packageName = appInfo.packageName;
		this.sourceDir = appInfo.publicSourceDir;
	}

	public final String getLabel() {
		return label;
	}

	public final void setSignature(String signature) {
		this.signature = signature;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSourceDir() {
		return sourceDir;
	}

	public final String getSignature() {
		return signature;
	}
}
