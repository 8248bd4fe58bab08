/*
 * Checks that SimCoder turns text with non-ASCII characters into cipher bytes and back, and
 * rejects bytes it did not produce.
 */
package neo.container.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import neo.skeleton.base.Coder;

import org.junit.Test;

public class SimCoderTest
{
	private final SimCoder coder = new SimCoder();

	@Test
	public void encryptsToBase64AndBack() throws Exception
	{
		String text = "{\"result\":1,\"名\":\"值\"}";
		byte[] cipher = coder.encrypt(text);
		// The cipher must differ from the plain UTF-8 text.
		assertNotEquals(text, new String(cipher, "UTF-8"));
		assertEquals(text, coder.decrypt(cipher));
	}

	@Test
	public void rejectsWhatIsNotItsCipherText()
	{
		assertThrows(Coder.CoderException.class, () -> coder.decrypt("not base64!".getBytes()));
		// Well-formed Base64 must still be rejected, so decrypt must check more than the encoding.
		assertThrows(Coder.CoderException.class, () -> coder.decrypt("AAAAAAAAAAA=".getBytes()));
	}
}
