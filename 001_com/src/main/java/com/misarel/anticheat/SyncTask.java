/*
 * Runs one background sync job: either checking a remote service for a newer detection library and
 * downloading it, or reporting detected cheating apps. doInBackground loads the service URLs into
 * AntiCheatConfig and puts device details into a JSON request. It then follows the path chosen by
 * taskType and records the outcome in resultCode. onPostExecute turns that code into a callback,
 * but only for codes belonging to the task's type. Reports that fail to send are kept in the
 * private file rlog and merged into the next report.
 */
package com.misarel.anticheat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.misarel.acsdk.api.AcUpdateListener;
import com.misarel.acsdk.api.CheatingItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

final class SyncTask extends AsyncTask<Object, Object, Object> {

    private Context context;
    private ResultCallback callback;
    /**
     * Stays -1 when taskType is neither 0 nor 1; onPostExecute has no case for -1, so no callback
     * is made.
     */
    private int resultCode = -1;
    private String libUrl;
    private String pk2svdUrl;
    private String libMd5;
    private int taskType;
    private List<CheatingItem> cheatItems;

    public SyncTask(Context context, ResultCallback callback, int type, List<CheatingItem> list) {
        this.callback = callback;
        this.context = context;
        this.taskType = type;

        this.cheatItems = list;

    }

    /**
     * Copies the asset prop into the files directory if no copy exists, reads it back and unmasks
     * it. It then sets CHECK_URL, REPORT_URL and PK2SVD_URL_DEFAULT from SET_PO, SET_P1 and
     * SET_PKO. The copy is deleted at the end, so every call copies the asset again. A missing key
     * sets its field to null, and an IOException returns false with the fields unchanged.
     */
    private static boolean loadProperties(Context context) {

        boolean loaded = false;

        File propFile = null;
        FileOutputStream fileOutputStream = null;
        InputStream assetsInputStream = null;

        try {

            propFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "prop");

            if (!propFile.exists()) {

                propFile.createNewFile();

                assetsInputStream = context.getAssets().open("prop");

                fileOutputStream = new FileOutputStream(propFile);

                byte[] buffer = new byte[4096];
                while (true) {
                    int length = assetsInputStream.read(buffer);
                    if (length == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, length);
                }

                fileOutputStream.close();

                assetsInputStream.close();

            }

            byte[] propFileContent = new byte[(int) propFile.length()];

            FileInputStream fileInputStream = new FileInputStream(propFile);

            fileInputStream.read(propFileContent);
            fileInputStream.close();

            // the stored properties are XOR-masked byte by byte
            for (int j = 0; j < propFileContent.length; j++) {
                propFileContent[j] = ((byte) (propFileContent[j] ^ 0x76));
            }

            Properties props = new Properties();

            props.load(new ByteArrayInputStream(propFileContent));

            props.getProperty("SET_KEY");

            props.getProperty("SET_IV");

            AntiCheatConfig.CHECK_URL = props.getProperty("SET_PO");

            AntiCheatConfig.REPORT_URL = props.getProperty("SET_P1");

            AntiCheatConfig.PK2SVD_URL_DEFAULT = props.getProperty("SET_PKO");

            propFile.delete();

            loaded = true;

        } catch (IOException ex) {

        }
        return loaded;
    }

    /**
     * Returns the telephony device ID, or an empty string when it is null or the lookup throws,
     * for example without the phone-state permission.
     */
    private static String getImei(Context context) {
        String imei;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            if (imei == null) {
                imei = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            imei = "";
        }
        return imei;
    }

    /**
     * Prefers Settings.Secure.ANDROID_ID and falls back to the telephony device ID when that is
     * null. Returns an empty string if both are null or a lookup throws.
     */
    private static String getAndroidId(Context context) {
        String androidId;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                androidId = tm.getDeviceId();
                if (androidId == null) {
                    androidId = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            androidId = "";
        }
        return androidId;
    }

    /**
     * Any exception not caught inside, such as a null check reply or a missing libMd5 or libUrl
     * key, ends in the outer catch with resultCode 2. For a report task that code matches no
     * callback case, so the caller hears nothing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        try {

            // Its result is not checked; if loading fails, the URLs keep whatever values they held
            // before.
            loadProperties(this.context);

            JSONObject jsonObj = new JSONObject();

            jsonObj.put("model", Build.MODEL);
            jsonObj.put("sdk", Build.VERSION.SDK);
            jsonObj.put("pkgName", this.context.getPackageName());
            jsonObj.put("imei", SyncTask.getImei(this.context));
            jsonObj.put("androidId", SyncTask.getAndroidId(this.context));

            if (this.taskType == 0) {
                // A null reply makes getInt throw, which leads to code 2 through the outer catch.
                JSONObject checkResponse = NetworkClient.postJson(this.context, AntiCheatConfig.CHECK_URL, jsonObj);
                int result = checkResponse.getInt("result");
                if (result == 1) {
                    this.libMd5 = checkResponse.getString("libMd5");
                    this.libUrl = checkResponse.getString("libUrl");
                    try {
                        // pk2svdUrl is optional: a missing key makes getString throw, and the
                        // configured default is used instead.
                        this.pk2svdUrl = checkResponse.getString("pk2svdUrl");
                        if (this.pk2svdUrl == null) {
                            this.pk2svdUrl = AntiCheatConfig.PK2SVD_URL_DEFAULT;
                        }
                    } catch (Exception ex) {
                        this.pk2svdUrl = AntiCheatConfig.PK2SVD_URL_DEFAULT;
                    }
                    // An empty libMd5 in a result-1 reply skips the download and ends with code 2
                    // below.
                    if (!this.libMd5.equals("")) {
                        this.libMd5 = this.libMd5.trim();
                        FileInputStream filein = null;
                        try {
                            filein = this.context.openFileInput("main.svd");
                        } catch (FileNotFoundException e) {
                            filein = null;
                        }
                        boolean needUpdate = true;
                        // Without a stored main.svd an update is always needed.
                        if (filein != null) {
                            needUpdate = !Md5Hasher.getMd5(filein).equals(this.libMd5);
                        }
                        if (needUpdate) {
                            InputStream libInputStream = NetworkClient.openStream(this.libUrl);
                            if (libInputStream == null) {
                                this.resultCode = 3;
                            } else if (SyncHelper.saveStream(this.context, libInputStream, "main.svd")) {
                                // The saved file is hashed again and compared ignoring case, and a
                                // mismatch deletes it so a corrupt download is not kept. The codes
                                // are 3 for no stream, 0 for verified, and 2 for a failed save or
                                // a mismatch.
                                String savedMd5 = Md5Hasher.getMd5(this.context.openFileInput("main.svd"));
                                if (this.libMd5.equalsIgnoreCase(savedMd5)) {
                                    this.resultCode = 0;
                                } else {
                                    this.context.deleteFile("main.svd");
                                    this.resultCode = 2;
                                }
                            } else {
                                this.resultCode = 2;
                            }
                            // pk2svd is fetched whenever main.svd needed an update, whatever the
                            // library outcome; a failure here is ignored and leaves resultCode as
                            // set.
                            InputStream pkInputStream = NetworkClient.openStream(this.pk2svdUrl);
                            if (pkInputStream != null) {
                                SyncHelper.saveStream(this.context, pkInputStream, "pk2svd");
                            }
                        } else {

                            this.resultCode = 1;

                        }

                        return null;

                    }

                    this.resultCode = 2;

                    return null;

                }

                // result 0 means the library is current (code 1); any other value besides 1 counts
                // as failure (code 2).
                if (result == 0) {
                    this.resultCode = 1;
                } else {
                    this.resultCode = 2;
                }

            } else {

                if (this.taskType == 1) {
                    try {
                        JSONArray cheatings = new JSONArray();

                        // Maps package name to APK name for every current item, so a failed send
                        // can store them; a repeated package keeps its last APK name.
                        Map reportedItems = new HashMap();

                        for (int j = 0; j < this.cheatItems.size(); j++) {

                            JSONObject item = new JSONObject();

                            item.put("c_apk", this.cheatItems.get(j).apkName);
                            item.put("c_pkg", this.cheatItems.get(j).pkgName);
                            item.put("c_detail", this.cheatItems.get(j).details);

                            cheatings.put(item);

                            reportedItems.put(this.cheatItems.get(j).pkgName,
                                    this.cheatItems.get(j).apkName);

                        }
                        // add items from earlier reports that could not be sent
                        String rlogPath = this.context.getFilesDir() + "/rlog";
                        File rlogFile = new File(rlogPath);
                        if (rlogFile.exists()) {
                            FileInputStream rlogInputStream = this.context.openFileInput("rlog");
                            // Each stored entry is appended with an empty detail even if the
                            // package is also in the current list, while the map keeps the current
                            // APK name. For example, current {pkgA: a.apk} and stored {pkgA:
                            // old.apk, pkgB: b.apk} send three items and leave the map {pkgA:
                            // a.apk, pkgB: b.apk}.
                            Iterator<Map.Entry<String, Object>> iterator = ((Map) new ObjectInputStream(rlogInputStream).readObject())
                                    .entrySet()
                                    .iterator();
                            while (iterator.hasNext()) {

                                Map.Entry entry = iterator.next();
                                JSONObject json = new JSONObject();
                                json.put("c_apk", entry.getValue().toString());
                                json.put("c_pkg", entry.getKey().toString());
                                json.put("c_detail", "");
                                cheatings.put(json);

                                if (!reportedItems.containsKey(entry.getKey())) {
                                    reportedItems.put(entry.getKey().toString(), entry.getValue().toString());
                                }
                            }
                            rlogInputStream.close();
                        }

                        jsonObj.put("cheatings", cheatings);

                        JSONObject reportResponse = NetworkClient.postJson(this.context, AntiCheatConfig.REPORT_URL,
                                jsonObj);
                        // Only result 1 counts as delivered; the stored backlog is then removed
                        // and the code is 9.
                        if ((reportResponse != null) && (reportResponse.getInt("result") == 1)) {

                            this.context.deleteFile("rlog");

                            this.resultCode = 9;

                            return null;
                        }
                        // keep the unsent items for the next report
                        FileOutputStream rlogOutputStream = this.context.openFileOutput("rlog",
                                Context.MODE_PRIVATE);

                        // Overwrites rlog with the merged map, so this report and the older
                        // backlog are both retried next time.
                        new ObjectOutputStream(rlogOutputStream).writeObject(reportedItems);
                        rlogOutputStream.close();
                        this.resultCode = 10;

                        return null;
                    } catch (Exception ex) {
                        this.resultCode = 10;
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            resultCode = 2;
        }
        return null;
    }

    /**
     * Runs on the main thread after doInBackground. Codes 0 to 3 reach the callback only for
     * taskType 0, as AcUpdateListener constants, and codes 9 and 10 only for taskType 1, as 5 and
     * 6; a null callback receives nothing.
     */
    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);
        switch (this.resultCode) {
            case 0:
                if ((this.callback != null) && (this.taskType == 0))
                    this.callback.onResult(AcUpdateListener.UPDATE_SUCCESS, "特征库更新成功");

                break;
            case 1:
                if ((this.callback != null) && (this.taskType == 0)) {
                    this.callback.onResult(AcUpdateListener.UPDATE_NOT_NEED, "当前特征库已经为最新版本");
                }
                break;
            case 2:

                if ((this.callback != null) && (this.taskType == 0))
                    this.callback.onResult(AcUpdateListener.UPDATE_FAILD, "特征库更新失败");

                break;
            case 3:
                if ((this.callback != null) && (this.taskType == 0)) {
                    this.callback.onResult(AcUpdateListener.UPDATE_NET_ERROR, "无法访问特征库");
                }
                break;
            case 9:

                if ((this.callback != null) && (this.taskType == 1))
                    this.callback.onResult(5, "上报成功");

                break;
            case 10:
                if ((this.callback != null) && (this.taskType == 1))
                    this.callback.onResult(6, "上报失败");
                break;
        }
    }
}
