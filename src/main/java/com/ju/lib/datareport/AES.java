/*
 * Encrypts byte arrays with AES/CBC/PKCS5Padding, using a key and IV fixed at construction from
 * the UTF-8 bytes of two strings.
 */
package com.ju.lib.datareport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AES {
	private final SecretKeySpec mKey;

	private final IvParameterSpec mIv;

	public AES(String key, String iv) {
		mKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
		mIv = new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] encrypt(byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A key that is not 16, 24 or 32 bytes, or an IV that is not 16 bytes, fails here and
			// surfaces as IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
