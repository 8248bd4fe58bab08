/*
 * Supplies the network channel and, on construction, makes sure the process's default
 * uncaught-exception handler is a CrashHandler bound to the application context. The check and the
 * set happen together under the CrashHandler class lock, so building several containers still
 * installs one handler.
 */
package neo.container.impl;

import android.content.Context;

import neo.skeleton.base.Containable;
import neo.skeleton.base.NetStream;

/**
 * 第二容器: 提供网络通道, 并为进程安装一次崩溃处理
 */
public class SecondContainer implements Containable
{
	private NetStream netStream = new NetStream();

	public SecondContainer(Context ctx)
	{
		synchronized (CrashHandler.class) {
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
				Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(ctx.getApplicationContext()));
			}
		}
	}

	@Override
	public NetStream getNetStream()
	{
		return netStream;
	}

	@Override
	public void clean()
	{
		// After clean(), getNetStream returns null.
		netStream = null;
	}
}
