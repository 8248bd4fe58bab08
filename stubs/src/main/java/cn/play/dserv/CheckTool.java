// Stand-in for channel SDK more-games/exit dialogs, which can't be had here (see README).
package cn.play.dserv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Stand-in for the channel SDK's more-games and exit dialogs. There is no more-games service here,
 * so more() only logs; exit() asks the player to confirm.
 */
public class CheckTool
{
	private static final String TAG = "CheckTool";

	public static void more(Activity activity)
	{
		Log.i(TAG, "more games requested by " + activity.getPackageName());
	}

	public static void exit(Activity activity, final ExitCallBack callBack)
	{
		new AlertDialog.Builder(activity)
				.setMessage("确定要退出游戏吗？")
				.setPositiveButton("退出", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callBack.exit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						callBack.cancel();
					}
				})
				.show();
	}
}
