/*
 * Hands Base64 encoding and decoding of byte arrays to the JDK's standard codec.
 */
package neo.skeleton.utility;

/**
 * Base64编码, 交给JDK的实现
 */
public class Base64
{
	public static byte[] encode(byte[] content)
	{
		return java.util.Base64.getEncoder().encode(content);
	}

	public static byte[] decode(byte[] content)
	{
		// The JDK decoder throws IllegalArgumentException on invalid Base64.
		return java.util.Base64.getDecoder().decode(content);
	}
}
