package com.talvaria.base.security.shared;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES under one fixed 128-bit key, so that a password encrypted in one JVM
 * (the client) decrypts in another (the server's login module).
 */
public class AesCipherProvider implements CipherProvider
{
    /**
     * The same 16 bytes serve every JVM, so text encrypted by one process decrypts in another only
     * while this array is unchanged.
     */
    private static final byte[] KEY =
    {
            (byte) 0x39, (byte) 0x88, (byte) 0x1b, (byte) 0x3C, (byte) 0xb7, (byte) 0x47, (byte) 0xed, (byte) 0x2F,
            (byte) 0x12, (byte) 0x95, (byte) 0x73, (byte) 0xba, (byte) 0x0A, (byte) 0x45, (byte) 0xf8, (byte) 0x94
    };

    public Cipher getEncryptionCipher()
    {
        return cipher(Cipher.ENCRYPT_MODE);
    }

    public Cipher getDecryptionCipher()
    {
        return cipher(Cipher.DECRYPT_MODE);
    }

    /**
     * Each call builds a new Cipher, so the encryption and decryption ciphers never share state.
     */
    private Cipher cipher(int mode)
    {
        try
        {
            // PKCS5 padding rounds the output up to the next multiple of 16 bytes: 11 bytes give
            // 16, and 16 give 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            // Only the cause's text is kept, not the cause itself or its stack.
            throw new IllegalStateException(e.toString());
        }
    }
}
