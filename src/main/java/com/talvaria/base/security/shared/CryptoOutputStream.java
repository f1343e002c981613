/*
 * Encrypts each written byte with a mask from a keystream that scheduleKey regenerates from the 16
 * key bytes before every byte, then feeds the plaintext byte back into all the key bytes.
 * CryptoInputStream repeats the same schedule, advance and feedback on the plaintext it recovers.
 * Any change to the arithmetic here must be made there too, or decryption breaks.
 */
package com.talvaria.base.security.shared;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CryptoOutputStream extends FilterOutputStream
{
    private static final char maxKeyByteIndex = 15;
    private static final char maxKeyWordIndex = 7;
    private static final char stateMultiplier1 = 0x015a;
    private static final char stateMultiplier2 = 0x4e35;

    /**
     * At most the first 16 key bytes are copied in; a shorter key leaves the remainder zero.
     */
    public byte[] keyBytes = new byte[maxKeyByteIndex + 2];
    public char[] keyWords = new char[maxKeyWordIndex + 1]; // char=16bits

    public char state;
    public char sum;
    public char addend;
    public char multiplier;
    public char keyWord;
    public char swap;
    public char carry;
    public char tmp;

    public char keyHigh;
    public char keyLow;
    public char index;
    public char loopIndex;
    public char keyByte;

    public CryptoOutputStream(OutputStream out, byte[] keyBytes)
    {
        super(out);
        System.arraycopy(
                keyBytes, // src array
                0, // offset into src
                this.keyBytes, // dst array
                0, // offset into dst
                Math.min(maxKeyByteIndex + 1, keyBytes.length));
    }

    /**
     * Generate the encryption stream state
     * from the current key bytes.
     */
    private final void scheduleKey()
    {
        // Eight words are chained, each being the previous word XOR the next key-byte pair, with
        // an advance after each. keyWord ends as the XOR of the eight keyByte values, and index is
        // reset for the next byte.
        keyWords[0] = (char) ((keyBytes[0] << 8) + keyBytes[1]);

        advance();
        keyWord = keyByte;
        keyWords[1] = (char) (keyWords[0] ^ (keyBytes[2] << 8) + keyBytes[3]);
        advance();
        keyWord ^= keyByte;
        keyWords[2] = (char) (keyWords[1] ^ (keyBytes[4] << 8) + keyBytes[5]);
        advance();
        keyWord ^= keyByte;
        keyWords[3] = (char) (keyWords[2] ^ (keyBytes[6] << 8) + keyBytes[7]);
        advance();
        keyWord ^= keyByte;
        keyWords[4] = (char) (keyWords[3] ^ (keyBytes[8] << 8) + keyBytes[9]);
        advance();
        keyWord ^= keyByte;
        keyWords[5] = (char) (keyWords[4] ^ (keyBytes[10] << 8) + keyBytes[11]);
        advance();
        keyWord ^= keyByte;
        keyWords[6] = (char) (keyWords[5] ^ (keyBytes[12] << 8) + keyBytes[13]);
        advance();
        keyWord ^= keyByte;
        keyWords[7] = (char) (keyWords[6] ^ (keyBytes[14] << 8) + keyBytes[15]);
        advance();

        keyWord ^= keyByte;
        index = 0;
    }

    /**
     * Used internally to generate a byte of output.
     */
    private final void advance()
    {
        // index must be below 8 on entry; it rises once per call, and only scheduleKey sets it
        // back to 0, after its eighth call.
        sum = (char) (carry + index);

        tmp = keyWords[index];
        addend = stateMultiplier1;
        multiplier = stateMultiplier2;
        // Swap state from keyWords to temporary.
        swap = tmp;
        tmp = state;
        state = swap;
        swap = tmp;
        // Perform a 16 bits multiply with
        // modulo carry.
        tmp = sum;
        sum = swap;
        if (tmp != 0)
            tmp *= multiplier;
        swap = tmp;
        tmp = addend;
        addend = swap;
        if (tmp != 0)
        {
            tmp *= state;
            addend += tmp;
        }
        swap = tmp;
        tmp = state;
        state = swap;
        tmp *= multiplier;
        sum += addend;
        tmp++;

        carry = sum;
        keyWords[index] = tmp;
        keyByte = (char) (tmp ^ sum);

        index++;
    }

    public void write(int b) throws IOException
    {
        scheduleKey();
        // The 16-bit keyWord folds to a one-byte mask; keyWord 0x1234 gives 0x12 ^ 0x34 = 0x26, so
        // plaintext 0x41 is written as 0x67.
        keyHigh = (char) (keyWord >> 8);
        keyLow = (char) (keyWord & 0xff);
        for (loopIndex = 0; loopIndex <= maxKeyByteIndex; loopIndex++)
        {
            // The key is updated with the plaintext before b is reassigned below; feeding in the
            // ciphertext instead would put it out of step with CryptoInputStream, which feeds back
            // the decrypted byte.
            keyBytes[loopIndex] ^= (byte) b;
        }
        b = b ^ (keyHigh ^ keyLow);
        // The wrapped stream's write(int) takes only the low eight bits of b.
        out.write(b);
    }
}
