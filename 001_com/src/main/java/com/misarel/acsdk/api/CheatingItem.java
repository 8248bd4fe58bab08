package com.misarel.acsdk.api;

/**
 * 需要检测到的安全事件 扫描结果为保留字段
 * 
 */
public class CheatingItem {
    /**
     * For ScanEngine hits this holds ApkInfo.getLabel(); otherwise it holds an apk_name.
     */
    public String apkName; // APK文件名或扫描APK数据的签名
    public String pkgName; // 包名
    public String filePath; // 文件路径
    public String details; // apk_name
}
