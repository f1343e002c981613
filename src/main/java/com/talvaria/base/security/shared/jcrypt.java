package com.talvaria.base.security.shared;

import org.apache.commons.codec.digest.UnixCrypt;

/**
 * Traditional Unix crypt(3) DES password hash.
 */
public class jcrypt
{
    public static String newCrypt(String salt, String password)
    {
        // The salt comes first here but second in UnixCrypt.crypt.
        return UnixCrypt.crypt(password, salt);
    }
}
