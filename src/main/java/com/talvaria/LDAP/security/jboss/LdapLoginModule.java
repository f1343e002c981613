/*
 * Lets the JBoss LDAP login module accept passwords in the comma-separated encrypted form by
 * decrypting the input before the parent's check.
 */
package com.talvaria.LDAP.security.jboss;

import com.talvaria.base.security.shared.EncryptionUtils;

import org.jboss.security.auth.spi.LdapExtLoginModule;

public class LdapLoginModule extends LdapExtLoginModule
{
	
	/**
	 * Custom password validation. Tries to decrypt before the validation. 
	 */
	public boolean validatePassword(String inputPassword, String expectedPassword)
	{
		
		// Plain or undecryptable input comes back unchanged.
		inputPassword = EncryptionUtils.validatePassword(inputPassword); 
		 
		return super.validatePassword(inputPassword,  expectedPassword); 
	}  
}
