/*
 * Looks up the label of an installed package through PackageManager, and returns an empty string
 * when the package is missing or any lookup step fails.
 */
package com.misarel.anticheat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class AppLabelResolver {
	public static String getAppLabel(Context context,String packageName){
		PackageManager manager = context.getPackageManager();
		String label = "";
		try {
			ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
			label = manager.getApplicationLabel(info).toString();
		} catch (Exception e) {
			label = "";
		}
		return label;
	}
}
