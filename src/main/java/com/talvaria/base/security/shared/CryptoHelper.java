package com.talvaria.base.security.shared;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Two-way password encryption built on CryptoOutputStream and CryptoInputStream.
 * The key is taken from the bytes of the key string passed to the encrypt/decrypt methods.
 */
public class CryptoHelper
{
    //  Two-way encryption (returns the ciphered bytes as a number string)
    public static String encryptPassword(String password, String encryptionKey) throws Exception
    {
        // A null password is encrypted as the empty string.
        if (password == null) password = "";

        // getBytes and new String use the platform default charset, so encryption and decryption
        // must run with the same one.
        byte[] in = password.getBytes();
        byte[] out = encrypt(in, encryptionKey);

        // The cipher writes one byte per input byte, so the output length equals the password's
        // byte length.
        return StringHelper.byteArrayToNumberString(out);
    }

    public static String decryptPassword(String password, String encryptionKey) throws Exception
    {
        // Expects the number string that encryptPassword produces.
        byte[] in = StringHelper.numberStringToByteArray(password);
        byte[] out = decrypt(in, encryptionKey);

        return new String(out);
    }

    /**
     * This method expects byte[] argument in plain text format and it will return encripted
     * byte[] in a buffered way.
     *
     * @param plaintext
     * @return a byte[] object, with the ciphered input "plaintext"
     * @throws Exception this exception will be thrown if for some reason the the algorithm failed
     */
    public static byte[] encrypt(byte[] plaintext, final String encryptionKey) throws Exception
    {
        // Initial buffer size; the ciphered data has the same length as the input
        int size = plaintext.length + 1;

        // Create streams
        ByteArrayOutputStream out = new ByteArrayOutputStream(size);
        // Only the first 16 key bytes are used, so keys that differ only after that encrypt the
        // same way.
        ByteArrayInputStream in = new ByteArrayInputStream(plaintext);

        // Create cipher output stream
        CryptoOutputStream cipherOutput = new CryptoOutputStream(out, encryptionKey.getBytes());

        //Read the content
        int val = in.read();
        // Bytes are written one at a time because the stream rekeys itself after every byte.
        while (val != -1)
        {
            cipherOutput.write(val);
            val = in.read();
        }

        // Each byte goes straight to out inside write, so no flush is needed before reading the
        // result.
        return out.toByteArray();
    }

    /**
     * This method expects byte[] argument in ciphered text format and it will return plain
     * byte[] in a string buffered way. Remember to just pass ciphered data by this  method
     *
     * @param ciphertext
     * @return a byte[] object, with the plain text input "ciphertext"
     * @throws Exception this exception will be thrown if for some reason the the algorithm failed
     */
    public static byte[] decrypt(byte[] ciphertext,
            final String encryptionKey) throws Exception
    {
        //Create streams
        ByteArrayInputStream in = new ByteArrayInputStream(ciphertext);

        //Create cipher stream
        CryptoInputStream cipherIn = new CryptoInputStream(in, encryptionKey.getBytes());

        //Result buffer will be greater in size to hold the content
        ByteArrayOutputStream out = new ByteArrayOutputStream(ciphertext.length + 1);

        // Read the decrypted bytes and write
        // them to out.
        int val = cipherIn.read();
        while (val != -1)
        {
            out.write(val);
            val = cipherIn.read();
        }

        return out.toByteArray();
    }
}
