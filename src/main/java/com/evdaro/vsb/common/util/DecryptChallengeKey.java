package com.evdaro.vsb.common.util;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Decryption of Challenge Key with Pin
 */
public class DecryptChallengeKey {
	
	private static final String CYPHER_ALGO = "DESede/CBC/PKCS5Padding";
	private static final String SECRETKEY_ALGO = "DESede";

	/**
	 *Decrypts the given ChallengeKey String with the given pin.
	 *
	 * @param challengeKey Challenge Key
	 * @param pin  Pin
	 * @return decrypted challenge key
	 * @throws Exception the exception
	 */
	public static String decrypt(String challengeKey, String pin) throws Exception {
		
		byte[] encData = Base64.decode(challengeKey, Base64.DEFAULT);
		
		MessageDigest md = MessageDigest.getInstance("md5");
		
		byte[] keyBytes = acopyof(md.digest(pin.getBytes("utf-8")), 24);
		
		for (int i = 0, j = 16; i < 8; ) {
			keyBytes[j++] = keyBytes[i++];

			}
		final SecretKey key = new SecretKeySpec(keyBytes, SECRETKEY_ALGO);
		final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
		Cipher decipher =  Cipher.getInstance(CYPHER_ALGO);
        decipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] plainText = decipher.doFinal(encData);
        
        return new String(plainText,"UTF-8");

	}
	
	/**
	 * Concrete implementation of the method
	 * java.util.Arrays.copyOf(byte[] original, int newLength);
	 *
	 * @param orig the orig
	 * @param newlength the newlength
	 * @return the byte[]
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
