/*
 * Mutable static settings shared across the SDK; SyncTask fills the three URL fields at run time.
 */
package com.misarel.anticheat;

public final class AntiCheatConfig {
    public static String APP_TAG = "anticheat";
    public static String CHANNEL_ID = "samplegames";
    public static String CHECK_URL = "";
    public static String REPORT_URL = "";
    public static String PK2SVD_URL_DEFAULT = "";
}
