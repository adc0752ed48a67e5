/*
 * Encrypts a string with triple-DES in CBC mode and returns Base64 text, using a key built from
 * the MD5 digest of the pin. The key and the all-zero eight-byte IV are built the same way as in
 * DecryptChallengeKey, so its decrypt reverses this.
 */
package com.evdaro.vsb.common.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encryption of Challenge Key with Pin
 */
public class EncryptChallengeKey {
	
	private static final String CYPHER_ALGO = "DESede/CBC/PKCS5Padding";
	private static final String SECRETKEY_ALGO = "DESede";

	public static String encrypt(String challengeKey, String pin) throws Exception {
		
		
		MessageDigest md = MessageDigest.getInstance("md5");
		
		byte[] keyBytes = acopyof(md.digest(pin.getBytes("utf-8")), 24);
		
		// Copies digest bytes 0–7 over the zero padding at 16–23, so the 16-byte digest becomes a
		// 24-byte DESede key laid out K1, K2, K1.
		for (int i = 0, j = 16; i < 8; ) {
			keyBytes[j++] = keyBytes[i++];

			}
		final SecretKey key = new SecretKeySpec(keyBytes, SECRETKEY_ALGO);
		final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher cipher =  Cipher.getInstance(CYPHER_ALGO);
		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        final byte[] plainTextBytes = challengeKey.getBytes("utf-8");
        final byte[] cipherText = cipher.doFinal(plainTextBytes);
        
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
		
	}

	/**
	 * Pads with zeros up to newlength; orig must not be longer than newlength.
	 */
	public static  byte[] acopyof(byte[] orig, int newlength) {
		byte[] copya = new byte[newlength];
		for (int i = 0; i < orig.length; i++) {
			copya[i] = orig[i];
			}
		for (int i = orig.length; i < newlength; i++) {
			copya[i] = 0;
			}
		return copya;
		}
	
}
