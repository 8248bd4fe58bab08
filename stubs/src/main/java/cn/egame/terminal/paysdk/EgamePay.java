// Stand-in for China Telecom pay SDK (billing, answers unpaid), which can't be had here (see README).
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

/**
 * Billing stand-in for the China Telecom pay SDK. No billing service can be reached here, so every
 * payment answers unpaid (payFailed). Only a test's own call to setPaidForTest makes it pay.
 */
public class EgamePay
{
	private static final String TAG = "EgamePay";
	/** No billing service is reachable. */
	public static final int ERROR_NO_BILLING = -1;

	private static boolean initialized;
	private static boolean paidForTest;

	public static void init(Activity activity)
	{
		initialized = true;
		Log.i(TAG, "init " + activity.getPackageName());
	}

	public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener)
	{
		Log.i(TAG, "pay " + params + (initialized ? "" : " before init"));
		if (initialized && paidForTest) {
			listener.paySuccess(params);
		} else {
			// Never calls payCancel; the real SDK does on cancelling.
			listener.payFailed(params, ERROR_NO_BILLING);
		}
	}

	/** For tests only: lets the next payments succeed. */
	public static void setPaidForTest(boolean paid)
	{
		paidForTest = paid;
	}
}
