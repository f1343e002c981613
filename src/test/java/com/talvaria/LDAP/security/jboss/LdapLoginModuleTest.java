/*
 * Runs LdapLoginModule through JAAS against the in-memory directory that LoginExample starts once
 * for the class. It checks that a right password logs in whether EncryptionUtils encrypted it or
 * it was sent as plain text, and that a wrong one fails either way.
 */
package com.talvaria.LDAP.security.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvaria.base.security.shared.EncryptionUtils;
import com.talvaria.example.LoginExample;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.util.Collections;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LdapLoginModuleTest
{
    private static InMemoryDirectoryServer directory;

    @BeforeClass
    public static void startDirectory() throws Exception
    {
        // One server serves every test; the system picks its port, and login reads it back each
        // time.
        directory = LoginExample.startDirectory();
    }

    @AfterClass
    public static void stopDirectory()
    {
        directory.shutDown(true);
    }

    @Test
    public void encryptedOrPlainCorrectPasswordLogsInWithTheLdapRoles() throws Exception
    {
        Subject subject = login("bob", EncryptionUtils.getEncryptedPassword("bobPassword", true));
        assertTrue(subject.getPrincipals().contains(new SimplePrincipal("bob")));
        SimpleGroup roles = LoginExample.rolesGroup(subject);
        assertTrue(roles.isMember(new SimplePrincipal("PlantOpsOperator")));
        // In the directory bob belongs only to the PlantOpsOperator group, so exactly one role is
        // expected.
        assertEquals(1, Collections.list(roles.members()).size());

        assertTrue(login("bob", "bobPassword").getPrincipals().contains(new SimplePrincipal("bob")));
    }

    @Test
    public void wrongPasswordFailsEncryptedOrNot()
    {
        // alice's directory password is alicePassword, so both the encrypted and the plain form of
        // alicePassword2 must be refused.
        String[] wrong = { EncryptionUtils.getEncryptedPassword("alicePassword2", true), "alicePassword2" };
        for (String password : wrong)
        {
            try
            {
                login("alice", password);
                // fail throws AssertionError, which the LoginException catch below does not
                // swallow.
                fail("logged in with " + password);
            }
            catch (LoginException expected)
            {
            }
        }
    }

    private static Subject login(String user, String password) throws LoginException
    {
        return LoginExample.ldapLogin(directory.getListenPort(), user, password);
    }
}
