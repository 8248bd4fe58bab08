/*
 * A container hands out its NetStream and frees its resources in clean().
 */
package neo.skeleton.base;

/**
 * 容器接口
 */
public interface Containable
{
	public NetStream getNetStream();

	/**
	 * 释放容器持有的资源
	 */
	public void clean();
}
