package unnamed;

import javax.crypto.Cipher;

/**
 * Provides the ciphers that EncryptionUtils runs passwords through.
 */
public interface a
{
    Cipher getEncryptionCipher();

    Cipher getDecryptionCipher();
}
