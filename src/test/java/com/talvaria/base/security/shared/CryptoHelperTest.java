/*
 * Checks the password encryption in CryptoHelper under a string key: its results are digit strings
 * that decrypt back only under the same key. The byte-level encrypt keeps the length and is undone
 * by decrypt, and the StringHelper codec is checked on all 256 byte values.
 */
package com.talvaria.base.security.shared;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CryptoHelperTest
{
    @Test
    public void passwordsRoundTripAsNumberStringsUnderTheirOwnKeyOnly() throws Exception
    {
        // Empty, ASCII and non-ASCII text, the euro sign included, must all survive the round
        // trip.
        String[] passwords = { "", "secret", "Pässwörd €" };
        for (String password : passwords)
        {
            String encrypted = CryptoHelper.encryptPassword(password, "first key");
            assertTrue(encrypted, encrypted.matches("[0-9]*"));
            assertEquals(password, CryptoHelper.decryptPassword(encrypted, "first key"));
        }
        String encrypted = CryptoHelper.encryptPassword("secret", "first key");
        assertNotEquals("secret", encrypted);
        assertNotEquals("secret", CryptoHelper.decryptPassword(encrypted, "other key"));
    }

    @Test
    public void everyByteValueRoundTripsThroughTheCipherStreams() throws Exception
    {
        byte[] plain = new byte[256];
        for (int i = 0; i < plain.length; i++)
        {
            plain[i] = (byte) i;
        }
        byte[] ciphered = CryptoHelper.encrypt(plain, "key");
        // Equal lengths show that the byte cipher adds no padding or header.
        assertEquals(plain.length, ciphered.length);
        assertFalse(Arrays.equals(plain, ciphered));
        assertArrayEquals(plain, StringHelper.numberStringToByteArray(StringHelper.byteArrayToNumberString(plain)));
        assertArrayEquals(plain, CryptoHelper.decrypt(ciphered, "key"));
    }
}
