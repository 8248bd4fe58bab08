/*
 * A versioned cipher that turns request text into bytes and response bytes back into text; a
 * failure in either direction throws CoderException.
 */
package neo.skeleton.base;

/**
 * 内容加密解密接口
 */
public interface Coder
{
	public int getVersion();

	public byte[] encrypt(String content) throws CoderException;

	public String decrypt(byte[] content) throws CoderException;

	/**
	 * 加密或解密失败
	 */
	public class CoderException extends Exception
	{
		public CoderException(String message)
		{
			super(message);
		}
	}
}
