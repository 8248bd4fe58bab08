package com.misarel.acsdk.api;

/**
 * 
 * 扫描应用时使用的特征扫描方式 支持任意一种或全部使用
 */
public enum ScanType {
    /**
     * 关键字匹配
     */
	VSCAN,
    /**
     * 相似度匹配
     */
	SIMSCAN,
    /**
     * 综规模匹配，即包名匹配、关键字匹配、相似度匹配
     */
	ALL
}
