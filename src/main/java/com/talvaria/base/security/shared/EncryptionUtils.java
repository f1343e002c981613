/*
 * Converts passwords between plain text and a stored form. The stored form is either the
 * cipherProvider's ciphertext written as comma-separated signed byte values, or the result of
 * jcrypt.newCrypt. isEncrypted recognises the comma form by its shape alone, and validatePassword
 * relies on it to decrypt such input and pass anything else through. main round-trips each
 * argument as a self-check.
 */
package com.talvaria.base.security.shared;

import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class EncryptionUtils {

	
	/**
	 * One provider instance supplies the ciphers for every encrypt and decrypt call.
	 */
	private static final CipherProvider cipherProvider = new AesCipherProvider();

	public static void main(String[] args) throws Exception
	{
		// some test cases
		for (int i = 0; i < args.length; i++)
		{
			selfTest(args[i]);
		}
	}
	
	
	/**
	 * The cipher branch produces the comma form that getPlainTextPassword reads back; otherwise
	 * jcrypt.newCrypt is called with the fixed salt "D1".
	 */
	public static String getEncryptedPassword(String plainTextPassword, boolean useAESForPasswordEncryption)
	{
		String salt = "D1";
		
		if (useAESForPasswordEncryption) return bytesToString(encrypt(plainTextPassword.getBytes()));
		else return jcrypt.newCrypt(salt, plainTextPassword);
	}
	
	
	/**
	 * Reverses the cipher branch of getEncryptedPassword, using the default charset both ways; a
	 * bad token throws NumberFormatException, and bad ciphertext throws IllegalArgumentException.
	 */
	public static String getPlainTextPassword(String encryptedString)
	{
		byte[] b = stringToBytes(encryptedString);		
		byte[] result = decrypt(b);		
		return new String(result);
	}
	
	
	private static byte[] encrypt(byte[] clearTextBytes)
	{
		return runCipher(clearTextBytes, cipherProvider.getEncryptionCipher());
	}
	
	private static byte[] decrypt(byte[] cipherTextBytes)
	{
		return runCipher(cipherTextBytes, cipherProvider.getDecryptionCipher());
	}
	
	
	/**
	 * Each byte becomes its signed decimal value, so {-12, 5, 127} becomes "-12,5,127"; an empty
	 * array gives "".
	 */
	private static String bytesToString(byte[] encryptedBytes)
	{
		StringBuffer sb = new StringBuffer();
		int len = encryptedBytes.length;
		
		for (int i = 0; i < len; i++)
		{
			if (i > 0) sb.append(",");
			sb.append(new Integer(encryptedBytes[i]));
		}
		
		return sb.toString();
	}
	
	
	
	/**
	 * StringTokenizer skips empty tokens, so "1,,2" yields two bytes; a value outside -128..127
	 * throws NumberFormatException.
	 */
	private static byte[] stringToBytes(String encryptedString)
	{
		StringTokenizer st = new StringTokenizer(encryptedString, ",");
		int length = st.countTokens();
		byte[] resultBytes = new byte[length];
		for (int i = 0; i < length; i++)
		{
			String token = st.nextToken();
			resultBytes[i] = new Byte(token).byteValue();
		}
		
		return resultBytes;
	}
	
	
	/**
	 * Wraps the two checked cipher failures in IllegalArgumentException so callers need not
	 * declare them.
	 */
	private static byte[] runCipher(byte[] input, Cipher cipher)
	{
		try
		{
			return cipher.doFinal(input);
		} 
		catch (IllegalBlockSizeException e)
		{
			throw new IllegalArgumentException(e);
		} 
		catch (BadPaddingException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
	
	
	
	private static void printBytes(byte[] b)
	{
		for (int i = 0; i < b.length; i++)
		{
			if (i > 0) System.out.print(", ");
			System.out.print("0x" + b[i]);
		}
	}
	
	private static void selfTest(String input)
	{
		System.out.println("input: [" + input + "]");
		
		byte[] clearTextBytes = input.getBytes();
		System.out.print("clearText: [");
		printBytes(clearTextBytes);
		System.out.println("]");
		
		byte[] cipherTextBytes = encrypt(clearTextBytes);
		System.out.print("cipherText: [");
		printBytes(cipherTextBytes);
		System.out.println("]");
		
		String cipherTextString = bytesToString(cipherTextBytes);
		System.out.println("cipherString: [" + cipherTextString + "]");
		
		byte[] recoveredCipherTextBytes = stringToBytes(cipherTextString);		
		System.out.print("cipherText: [");
		printBytes(recoveredCipherTextBytes);
		System.out.println("]");
		
		byte[] finalOutputBytes = decrypt(recoveredCipherTextBytes);
		System.out.print("decryptedBytes: [");
		printBytes(finalOutputBytes);
		System.out.println("]");
		
		String output = new String(finalOutputBytes);
		System.out.println("output: [" + output + "]");
		
		if (output.equals(input) == false)
		{
			System.err.println("test failed!");
			System.exit(1);
		}
			
	}
	
	
	/**
	 * True only when there are at least 8 comma-separated tokens that all parse as bytes: "secret"
	 * gives false, while "1,2,3,4,5,6,7,8" gives true. A null input or any parse failure ends in
	 * the catch and gives false.
	 */
	public static boolean isEncrypted(String encryptedString)
	{
		boolean encrypted = true;
		
		try
		{
			StringTokenizer st = new StringTokenizer(encryptedString, ",");
			int length = st.countTokens();
			
			if (length < 8) encrypted = false;
			else
			{
				// Every token must parse as a byte
				for (int i = 0; i < length; i++)
				{
					String token = st.nextToken();
					Byte b = new Byte(token);
				}
			}
		}
		catch (Exception e)
		{
			encrypted = false;
		}
		
		return encrypted;
	}
	
	
	/*Decrypts the password if it is encrypted, otherwise returns it unchanged*/
	public static synchronized String validatePassword(String password){
		String tmpPass = null;
		// The method is synchronized on the class, so concurrent callers go through this check and
		// decryption one at a time.
		if (isEncrypted(password))
		{
			// Decrypt the password
			try
			{
				tmpPass = getPlainTextPassword(password);
			}
			catch (Exception e)
			{
				// decryption failed, use the password as given
				tmpPass = password;
			}
		}
		else
		{
			tmpPass = password;
		}

		return tmpPass; 
	}
		
}
