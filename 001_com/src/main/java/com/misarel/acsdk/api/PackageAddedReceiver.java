/*
 * Handles package-added broadcasts for the install monitor, checking the one added package with
 * the same stages as AcUtil's scans: table lookup, then ScanEngine, then similarity. The found
 * flag lets each later stage run only when no earlier stage had a hit, so a broadcast reports at
 * most one item. Each hit is sent through SyncHelper as type 1 and passed to AcUtil.mListener when
 * it is set. The receiver shares AcUtil's static valueMap and hash sets, and loads the table
 * itself if no scan has run yet.
 */
package com.misarel.acsdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.misarel.anticheat.SyncHelper;
import com.misarel.appinfo.ApkInfo;
import com.misarel.appinfo.scanner.ScanEngine;
import com.misarel.similar.engine.ApkSimilarityChecker;
import com.misarel.similar.engine.SimilarApkInfo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PackageAddedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        boolean found = false;
        // Only additions are handled; an update of an installed app also arrives with this action,
        // so that app is checked again.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
        {
            // Same lazy load as in AcUtil.handleApps: copy the asset if it is missing, parse it,
            // and delete the copy on any failure.
            if (AcUtil.valueMap.isEmpty()) {
                try {
                    String pk2svdPath = context.getFilesDir() + "/pk2svd";
                    File file = new File(pk2svdPath);
                    if (!file.exists()) {
                        InputStream pk2svdFileIs = context.getAssets().open("pk2svd");
                        SyncHelper.saveStream(context, pk2svdFileIs, "pk2svd");
                    }
                    InputStream fis =  context.openFileInput("pk2svd");
                    String str = AcUtil.convertStreamToString(fis);
                    AcUtil.valueMap = AcUtil.getMap(str);
                }catch(Exception e) {
                    context.deleteFile("pk2svd");
                }

            }
            Uri uri = intent.getData();
            // The data is a package: URI, so the part after the last colon is the package name;
            // "package:com.example.app" gives "com.example.app".
            String[] uriParts = uri.toString().split(":");
            String pkg = uriParts[uriParts.length - 1];
            if (AcUtil.valueMap.containsKey(pkg)) {
                CheatingItem citem = new CheatingItem();
                try{
                    JSONObject jsonObj = (JSONObject)((JSONArray)AcUtil.valueMap.get(pkg)).get(0);
                    citem.apkName = jsonObj.getString("apk_name");
                    citem.details = jsonObj.getString("apk_name");
                } catch(JSONException e) {
                    citem.apkName = "Empty";
                    citem.details = "Empty";
                    e.printStackTrace();
                }
                citem.pkgName = pkg;
                citem.filePath = "";
                List list = new ArrayList();
                list.add(citem);
                // Reported with no callback, so an install never ends the process by itself; any
                // reaction is left to the listener.
                SyncHelper.startSync(context, null, 1, list);
                if (AcUtil.mListener != null) {
                    AcUtil.mListener.findOne(citem);
                }
                found = true;
            }
            if (!found) { //未发现，进行V扫描
                try {
                    // Throws if the package is already gone; the catch then skips this stage, and
                    // the similarity stage fails the same way.
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                    ApkInfo apkInfo = new ApkInfo(context, appInfo);
                    int ret = ScanEngine.getInstance(context).scan(apkInfo);
                    if (ret == 1) {
                        CheatingItem citem = new CheatingItem();
                        citem.apkName = apkInfo.getLabel();
                        citem.pkgName = apkInfo.getPackageName();
                        citem.filePath = apkInfo.getSourceDir();
                        citem.details = apkInfo.getSignature();
                        List list = new ArrayList();
                        list.add(citem);
                        SyncHelper.startSync(context, null, 1, list);
                        if (AcUtil.mListener != null) {
                            AcUtil.mListener.findOne(citem);
                        }
                        found = true;
                    }
                   
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!found) { //未发现，进行S扫描
                try {
                    // A hit in this last stage does not need to set found.
                    ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
                    // 进行相似度扫描
                    AcUtil.getSimHashs(AcUtil.valueMap);
                    ApkSimilarityChecker.initialize(context);
                    // Builds a single SimilarApkInfo for the new package instead of refreshing the
                    // full list that scans use.
                    SimilarApkInfo info = ApkSimilarityChecker.buildApkInfo(context,appInfo,context.getPackageManager());
                    if (ApkSimilarityChecker.isSimilarApk(info, AcUtil.simHashList, AcUtil.pHashList)) {
                        CheatingItem citem = new CheatingItem();
                        citem.apkName = info.getName();
                        citem.pkgName = info.getPackageName();
                        citem.filePath = info.getSourceDir();
                        citem.details = citem.apkName;
                        List list = new ArrayList();
                        list.add(citem);
                        SyncHelper.startSync(context, null, 1, list);
                        if (AcUtil.mListener != null) {
                            AcUtil.mListener.findOne(citem);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
