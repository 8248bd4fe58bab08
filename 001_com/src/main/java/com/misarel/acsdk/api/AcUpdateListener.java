package com.misarel.acsdk.api;

/**
 * 更新回调接口
 * @see AcUtil#update(android.content.Context, AcUpdateListener)
 */
public interface AcUpdateListener {

	/**
	 * 更新成功
	 */
	public final int UPDATE_SUCCESS = 0;
	
	/**
	 * 更新失败
	 */
	public final int UPDATE_FAILD = 1;
	
	/**
	 * 不需要更新
	 */
	public final int UPDATE_NOT_NEED = 2;
	
	/**
	 * 网络连接出错
	 */
	public final int UPDATE_NET_ERROR = 4;
	
	/**
	 * 更新结束
	 * @param event - 更新情况
	 */
    void updateComplete(int event, String lastUpdate);
}
