package com.telmevo.commons.keys;

public interface RsaPrivateKeyData {
    // PKCS#8-encoded RSA private key (placeholder)
    byte[] privateKeyBytes = new byte[0];
}
