/*
 * Encrypts strings to Base64 bytes and decrypts them back using DES in CBC mode with PKCS5
 * padding. Both directions build the key and IV from getEncryptKey and getIv, so a subclass can
 * override those. Any failure is rethrown as CoderException carrying only a short message.
 */
package neo.container.impl;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import neo.skeleton.base.Coder;
import neo.skeleton.utility.Base64;

/**
 * 简单的加密解密类，基于DES
 */
public class SimCoder implements Coder
{
	
	protected final String encryptKey = "KEY_HERE";
	protected final String iv = "12345678";
	
	public SimCoder()
	{
		
	}
	
	public String getName()
	{
		return "SimCoder";
	}

	@Override
	public int getVersion()
	{
		return 0;
	}
	
	@Override
	public String decrypt(byte[] content) throws CoderException
	{
		
		try{
			byte[] contentEnc = Base64.decode(content);
			// The IV must be 8 bytes, the DES block size, and the key 8 bytes for DES; overrides
			// must keep those lengths or init fails.
			IvParameterSpec ivSpec = new IvParameterSpec(getIv().getBytes());
		    SecretKeySpec key = new SecretKeySpec(getEncryptKey().getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
			// doFinal also checks and strips the padding, so a wrong key or damaged input usually
			// ends in CoderException.
			byte[] contentByte = cipher.doFinal(contentEnc);
			
			return new String(contentByte, "UTF-8");
		}
		catch(Exception e)
		{
			throw new CoderException("decrypt fail");
		}
	}

	@Override
	public byte[] encrypt(String content) throws CoderException
	{
		
		try{
			IvParameterSpec ivSpec = new IvParameterSpec(getIv().getBytes());
		    SecretKeySpec key = new SecretKeySpec(getEncryptKey().getBytes(), "DES");
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
			
			// PKCS5 pads up to the next multiple of 8, so 5 input bytes give 8 ciphertext bytes
			// and 8 give 16, before Base64 enlarges them.
			byte[] encryptedContent = cipher.doFinal(content.getBytes());

			return Base64.encode(encryptedContent);

		}
		catch(Exception e)
		{
			throw new CoderException("encrypt fail");
		}
	}

	protected String getIv()
	{
		return iv;
	}
	
	protected String getEncryptKey()
	{
		return encryptKey;
	}

}
