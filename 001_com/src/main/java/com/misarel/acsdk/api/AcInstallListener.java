package com.misarel.acsdk.api;

/**
 * 免杀APK安装监听器
 * @see AcUtil#startInstallMonitor(android.content.Context, AcInstallListener)
 * @see AcUtil#stopInstallMonitor(android.content.Context)
 */
public interface AcInstallListener {

	/**
	 * 监听到安装了免杀列表中的某APK.
	 * @param item - 发现的免杀应用
	 */
    public void findOne(CheatingItem item);
}
