/*
 * Builds the second container lazily and caches it in a static field; both methods lock the class,
 * so callers share one instance. After clearing, the next build makes a new one.
 */
package neo.proxy;

import android.content.Context;

import neo.container.impl.SecondContainer;
import neo.skeleton.base.Containable;

/**
 * 容器工厂, 缓存第二容器
 */
public class ContainerFactory
{
	private static Containable secondContainer;

	public static synchronized Containable buildSecondContainer(Context ctx)
	{
		// When a container is cached, ctx is ignored.
		if (secondContainer == null) {
			secondContainer = new SecondContainer(ctx);
		}
		return secondContainer;
	}

	public static synchronized void clearSecondCachedContainer()
	{
		secondContainer = null;
	}
}
