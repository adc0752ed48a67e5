/*
 * Reads a whole stream into memory and, when it is not empty, unwraps a hybrid envelope. The
 * trailing four bytes give the length of an RSA-wrapped AES key stored just before them, and the
 * supplied cipher recovers that key. The recovered key then decrypts the leading bytes with AES.
 * The plain data is hashed with the named digest and accepted only when the digest equals the key
 * bytes. The caller must pass a cipher already initialised for decryption.
 */
package com.telmevo.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class DataDecryptor {
    public static byte[] decryptStream(InputStream input, String hashType, Cipher cipher) throws IOException,
                          IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException,
                          NoSuchPaddingException, InvalidKeyException, Exception {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Reads 1024-byte chunks until read returns -1; a read that returns 0 writes nothing and
        // the loop goes on.
        byte[] buffer = new byte[1024];

        int len;
        while ((len = input.read(buffer, 0, buffer.length)) >= 0) {
            byteStream.write(buffer, 0, len);
        }

        // The stream is closed once it has been drained, so callers must not read from it
        // afterwards.
        input.close();

        byte[] result = byteStream.toByteArray();

        // An empty stream comes back as an empty array, with no decryption and no hash check.
        if (result.length > 0) {
            // layout: AES-encrypted data, RSA-encrypted AES key, 4-byte key length
            int keyLen = ByteUtils.readInt(result, result.length - 4);
            byte[] key = new byte[keyLen];

            System.arraycopy(result, result.length - keyLen - 4, key, 0, keyLen);

            // The RSA result is the raw AES key, and its length sets the AES key size.
            byte[] secretKey = cipher.doFinal(key, 0, key.length);
            int dataLen = result.length - keyLen - 4;

            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");

            // Plain "AES" names no mode or padding, so the provider's default transformation
            // applies.
            Cipher aesCipher = Cipher.getInstance("AES");
            aesCipher.init(Cipher.DECRYPT_MODE, keySpec);
            byte[] data = aesCipher.doFinal(result, 0, dataLen);

            String resultString = new String(data);

            MessageDigest messageDigest = MessageDigest.getInstance(hashType);
            messageDigest.update(data);

            // result is replaced before the hash check, but a mismatch throws below, so the
            // replaced array is never returned.
            result = data;

            // the AES key is expected to be the hash of the plain data
            if (!Arrays.equals(messageDigest.digest(), secretKey)) {
                throw new Exception("Bad data, hash of the data doesn't match the key");
            }
        }

        return result;
    }
}
