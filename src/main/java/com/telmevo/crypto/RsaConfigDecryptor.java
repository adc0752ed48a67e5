/*
 * Stream filter that decrypts its input with an RSA private-key cipher shared across the process,
 * then passes the bytes to DataDecryptor with MD5 as the hash. The first constructor builds the
 * cipher from PKCS#8 key bytes while holding a shared lock, and later constructors reuse it. A
 * key-loading failure surfaces as an IOException from the constructor and leaves the cipher unset,
 * so the next construction tries again. filter reads the whole input and returns the plain data as
 * an in-memory stream.
 */
package com.telmevo.crypto;

import com.telmevo.commons.config.StreamFilter;
import com.telmevo.commons.keys.RsaPrivateKeyData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public final class RsaConfigDecryptor implements StreamFilter {
    /**
     * Shared by all instances; it is created at most once, on the first successful construction.
     */
    private static Cipher rsaCipher = null;
    /**
     * Once set, every later constructor and filter call fails at once with "Key is missing.".
     */
    private static boolean keyMissing = false;
    /**
     * Serialises the one-time creation so that concurrent constructors cannot build the cipher
     * twice.
     */
    private static final Object lock = new Object();

    public RsaConfigDecryptor() throws IOException {
        synchronized (lock) {
            if (keyMissing) {
                throw new IOException("Key is missing.");
            }

            if (rsaCipher == null) {
                try {
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(RsaPrivateKeyData.privateKeyBytes);

                    PrivateKey key = keyFactory.generatePrivate(spec);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, key);

                    rsaCipher = cipher;
                } catch (InvalidKeySpecException e) {
                    // Each checked failure is rethrown as an IOException that keeps only the
                    // message, matching the constructor's declared exception.
                    throw new IOException(e.getMessage());
                } catch (NoSuchAlgorithmException e) {
                    throw new IOException(e.getMessage());
                } catch (InvalidKeyException e) {
                    throw new IOException(e.getMessage());
                } catch (NoSuchPaddingException e) {
                    throw new IOException(e.getMessage());
                }

                if (rsaCipher == null) {
                    keyMissing = true;
                }
            }
        }
    }

    @Override
    public final InputStream filter(final InputStream input) throws IOException {
        if (keyMissing) {
            throw new IOException("Key is missing.");
        }

        try {
            // Length, decryption and hash-mismatch failures all arrive as one generic Exception
            // and are rewrapped as an IOException that keeps only the message.
            byte[] result = DataDecryptor.decryptStream(input, "MD5", rsaCipher);
            return new ByteArrayInputStream(result);
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
}
