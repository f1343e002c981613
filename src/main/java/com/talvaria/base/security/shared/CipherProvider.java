package com.talvaria.base.security.shared;

import javax.crypto.Cipher;

/**
 * Provides the ciphers that EncryptionUtils runs passwords through.
 */
public interface CipherProvider
{
    /**
     * Decryption reverses encryption only if both ciphers use the same key and transformation.
     */
    Cipher getEncryptionCipher();

    Cipher getDecryptionCipher();
}
