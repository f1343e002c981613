/*
 * Covers EncryptionUtils both ways. Reversible AES gives a comma-separated number string that
 * isEncrypted recognises and that getPlainTextPassword and validatePassword decrypt.
 * validatePassword passes plain input through unchanged. The tests also cover the one-way crypt
 * hash and the console output of the main self-test.
 */
package com.talvaria.base.security.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class EncryptionUtilsTest
{
    @Test
    public void selfTestProgramPrintsTheRoundTripOfEachWord() throws Exception
    {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // main writes to System.out, so its output goes into a buffer, and finally restores the
        // console even if main throws.
        System.setOut(new PrintStream(out, true));
        try
        {
            EncryptionUtils.main(new String[] { "hello", "Passw0rd!" });
        }
        finally
        {
            System.setOut(console);
        }
        assertTrue(out.toString(), out.toString().contains("output: [hello]"));
        assertTrue(out.toString(), out.toString().contains("output: [Passw0rd!]"));
    }

    @Test
    public void aesPasswordRoundTripsThroughItsCommaString()
    {
        String encrypted = EncryptionUtils.getEncryptedPassword("s3cret pass", true);
        // At least eight comma-separated integers are required, any of which may be negative.
        assertTrue(encrypted, encrypted.matches("-?\\d+(,-?\\d+){7,}"));
        assertTrue(EncryptionUtils.isEncrypted(encrypted));
        assertEquals("s3cret pass", EncryptionUtils.getPlainTextPassword(encrypted));
        assertEquals("s3cret pass", EncryptionUtils.validatePassword(encrypted));
    }

    @Test
    public void plainPasswordsAreNotTakenForEncryptedOnes()
    {
        assertFalse(EncryptionUtils.isEncrypted("s3cret pass"));
        // Neither seven numbers nor eight with a 300 among them is taken as encrypted.
        assertFalse(EncryptionUtils.isEncrypted("1,2,3,4,5,6,7"));
        assertFalse(EncryptionUtils.isEncrypted("1,2,3,4,5,6,7,300"));
        assertEquals("s3cret pass", EncryptionUtils.validatePassword("s3cret pass"));
        // Even a list of eight small numbers comes back unchanged from validatePassword.
        assertEquals("1,2,3,4,5,6,7,8", EncryptionUtils.validatePassword("1,2,3,4,5,6,7,8"));
    }

    @Test
    public void oneWayHashIsUnixCryptWithSaltD1()
    {
        // expected values computed by the C library's crypt(3)
        assertEquals("D1jyYEL8AIoFk", EncryptionUtils.getEncryptedPassword("Passw0rd!", false));
        assertEquals("D1PN35nHKSizM", EncryptionUtils.getEncryptedPassword("s3cret", false));
    }
}
