// Stand-in for China Telecom pay SDK (billing), which can't be had here (see README).
package cn.egame.terminal.paysdk;

import java.util.Map;

/**
 * Stand-in for the China Telecom pay SDK's result listener.
 */
public interface EgamePayListener
{
	public void paySuccess(Map<String, String> params);

	public void payFailed(Map<String, String> params, int errorInt);

	public void payCancel(Map<String, String> params);
}
