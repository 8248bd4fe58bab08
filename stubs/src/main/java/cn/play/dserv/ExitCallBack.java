// Stand-in for channel SDK more-games/exit dialogs, which can't be had here (see README).
package cn.play.dserv;

/**
 * Stand-in for the channel SDK's exit dialog callback.
 */
public interface ExitCallBack
{
	public void exit();

	public void cancel();
}
