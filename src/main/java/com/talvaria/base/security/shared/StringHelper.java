/*
 * Encodes each byte as its unsigned value in three decimal digits and decodes three-digit chunks
 * back, so the two methods undo each other.
 */
package com.talvaria.base.security.shared;

/**
 * Turns bytes into a string of decimal numbers and back: three digits (000 to 255) a byte.
 */
public class StringHelper
{
    public static String byteArrayToNumberString(byte[] bytes)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            String number = Integer.toString(bytes[i] & 0xff);
            // Pads with as many zeros as the number lacks: 7 gives "00" + "7" = "007", and masking
            // with 0xff first turns -1 into 255.
            buf.append("000".substring(number.length()));
            buf.append(number);
        }
        return buf.toString();
    }

    public static byte[] numberStringToByteArray(String numberString)
    {
        byte[] bytes = new byte[numberString.length() / 3];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = (byte) Integer.parseInt(numberString.substring(i * 3, i * 3 + 3));
        }
        return bytes;
    }
}
