/*
 * Copies device and package facts into a native key/value store through setDefinedData: model, SDK
 * level, release, version name and code, app label, and then every manifest meta-data entry. Every
 * entry is sent with isSave false. If the package lookup throws, the three build values already
 * sent remain and the rest is skipped.
 */
package com.alnebex.platform.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Iterator;
import java.util.Set;

public class DefinedData
{
	public static void setData(Activity activity)
	{
    	setDefinedData("PhoneModel", Build.MODEL, false);
    	setDefinedData("VersionSDK", String.valueOf(Build.VERSION.SDK_INT), false);
    	setDefinedData("VersionRelease", Build.VERSION.RELEASE, false);
		try {
			PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            setDefinedData("VersionName", packageInfo.versionName, false);
            setDefinedData("VersionCode", ""+packageInfo.versionCode, false);
            
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);      
            String strName = appInfo.loadLabel(pm).toString();
            setDefinedData("AppName", strName, false);
            
            // Meta-data is sent after the fixed keys, so a meta-data key with the same name as one
            // of them, such as AppName, is sent last.
            if(appInfo.metaData != null)
            {
            	Set<String> keySet = appInfo.metaData.keySet();
            	Iterator<String> iterator = keySet.iterator();
            	while(iterator.hasNext()) {
            		String key = iterator.next();
            		Object infoObj = appInfo.metaData.get(key);
            		String value = infoObj.toString();
            		
    				setDefinedData(key, value, false);
            	}
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public native static void setDefinedData(String key, String value, boolean isSave);
	public native static String getDefinedData(String key);
}
