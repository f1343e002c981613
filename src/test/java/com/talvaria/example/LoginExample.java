package com.talvaria.example;

import com.talvaria.LDAP.security.jboss.LdapLoginModule;
import com.talvaria.base.security.jboss.LoginUserRegistry;
import com.talvaria.base.security.shared.EncryptionUtils;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import jbossstub.JBossServer;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

/**
 * The README's example, doing the host's part. JAAS drives LdapLoginModule against UnboundID's
 * in-memory directory server (the replacement for the site's LDAP directory), with the password
 * encrypted as a client of the library sends it. Then a caller's login module built on
 * LoginUserRegistry logs the user in with the LDAP roles and flushes the user from the
 * authentication cache of the JBoss stand-in (stubs/jbossstub/JBossServer.java).
 * Arguments: user password (users alice/alicePassword and bob/bobPassword).
 */
public class LoginExample
{
    public static InMemoryDirectoryServer startDirectory() throws Exception
    {
        // Entries live under dc=talvaria,dc=com; cn=manager is an extra bind identity with its own
        // password, and ldapLogin binds as it.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=talvaria,dc=com");
        config.addAdditionalBindCredentials("cn=manager", "managerPassword");
        // Port 0 lets the system pick a free port, which getListenPort reads back; binding to the
        // loopback address keeps the server local.
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // Parents go in before children, since the in-memory server rejects an entry whose parent
        // does not exist.
        server.add("dn: dc=talvaria,dc=com", "objectClass: domain", "dc: talvaria");
        server.add("dn: ou=people,dc=talvaria,dc=com", "objectClass: organizationalUnit", "ou: people");
        server.add("dn: ou=roles,dc=talvaria,dc=com", "objectClass: organizationalUnit", "ou: roles");
        addUser(server, "alice");
        addUser(server, "bob");
        addRole(server, "PlantOpsAdmin", "alice");
        addRole(server, "PlantOpsInternal", "alice");
        addRole(server, "PlantOpsOperator", "bob");
        server.startListening();
        return server;
    }

    private static void addUser(InMemoryDirectoryServer server, String uid) throws Exception
    {
        // Each user's password is the uid followed by Password, for example alicePassword, stored
        // as userPassword in clear text.
        server.add("dn: uid=" + uid + ",ou=people,dc=talvaria,dc=com", "objectClass: inetOrgPerson", "uid: " + uid,
                "cn: " + uid, "sn: " + uid, "userPassword: " + uid + "Password");
    }

    private static void addRole(InMemoryDirectoryServer server, String role, String uid) throws Exception
    {
        // Each role group lists one member, given as the user's full DN.
        server.add("dn: cn=" + role + ",ou=roles,dc=talvaria,dc=com", "objectClass: groupOfNames", "cn: " + role,
                "member: uid=" + uid + ",ou=people,dc=talvaria,dc=com");
    }

    /** Logs in through JAAS with LdapLoginModule, as JBoss does from its login configuration. */
    public static Subject ldapLogin(int port, String user, String password) throws LoginException
    {
        final Map<String, String> options = new HashMap<String, String>();
        options.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + port);
        options.put("bindDN", "cn=manager");
        options.put("bindCredential", "managerPassword");
        options.put("baseCtxDN", "ou=people,dc=talvaria,dc=com");
        options.put("baseFilter", "(uid={0})");
        options.put("rolesCtxDN", "ou=roles,dc=talvaria,dc=com");
        options.put("roleFilter", "(member={1})");
        options.put("roleAttributeID", "cn");
        // The anonymous Configuration returns the same single REQUIRED entry for any name, so the
        // JVM-wide login configuration is never consulted.
        Configuration configuration = new Configuration()
        {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(LdapLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        Subject subject = new Subject();
        // login throws LoginException when the module fails; on success the Subject holds the
        // user's principal and its Roles group.
        new LoginContext(LoginUserRegistry.SECURITY_DOMAIN_NAME, subject, new UserPasswordHandler(user, password),
                configuration).login();
        return subject;
    }

    /** The Subject's "Roles" group, which JBoss reads the user's roles from. */
    public static SimpleGroup rolesGroup(Subject subject)
    {
        // getPrincipals(Class) yields only SimpleGroup principals; null comes back when no group
        // is named Roles, and main would then fail with NullPointerException.
        for (SimpleGroup group : subject.getPrincipals(SimpleGroup.class))
        {
            if (group.getName().equals("Roles"))
            {
                return group;
            }
        }
        return null;
    }

    public static class UserPasswordHandler implements CallbackHandler
    {
        private final String user;
        private final String password;

        public UserPasswordHandler(String user, String password)
        {
            this.user = user;
            this.password = password;
        }

        public void handle(Callback[] callbacks)
        {
            for (Callback callback : callbacks)
            {
                // Callbacks of other kinds are left unanswered.
                if (callback instanceof NameCallback)
                {
                    ((NameCallback) callback).setName(user);
                }
                else if (callback instanceof PasswordCallback)
                {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        }
    }

    /** A caller's login module: the library's base as it is. */
    public static class CallerLoginModule extends LoginUserRegistry
    {
    }

    public static void main(String[] args) throws Exception
    {
        // Expects the user and the password as the first two arguments; fewer throw
        // ArrayIndexOutOfBoundsException.
        String user = args[0];
        // The password is AES-encrypted as a client would send it, and both LdapLoginModule and
        // LoginUserRegistry receive only this encrypted form.
        String encryptedPassword = EncryptionUtils.getEncryptedPassword(args[1], true);
        InMemoryDirectoryServer directory = startDirectory();
        try
        {
            Subject ldapSubject = ldapLogin(directory.getListenPort(), user, encryptedPassword);
            System.out.println("LdapLoginModule logged in: " + ldapSubject);

            List<String> roles = new ArrayList<String>();
            // Role names are copied out of the Roles group of the LDAP Subject so the second
            // module can be given plain strings.
            for (Principal role : Collections.list(rolesGroup(ldapSubject).members()))
            {
                roles.add(role.getName());
            }

            Map<String, String> options = new HashMap<String, String>();
            options.put("loggingLevel", "info");
            // The log goes to target/example-log, relative to the working directory.
            options.put("loggingPath", "target/example-log");
            Subject subject = new Subject();
            CallerLoginModule module = new CallerLoginModule();
            module.initialize(subject, new UserPasswordHandler(user, encryptedPassword), new HashMap(), options);
            // The roles go to the user name read back through the callback, not to args[0]
            // directly.
            String[] userAndPassword = module.getUserNameAndPasswordFromCallbackHandler();
            module.addPrincipal(userAndPassword[0], roles.toArray(new String[0]));
            // commit adds the user and the roles to the new subject.
            module.commit();
            System.out.println("LoginUserRegistry committed: " + subject);

            System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JBossServer.class.getName());
            JBossServer.cacheLogin(LoginUserRegistry.SECURITY_DOMAIN_NAME, new SimplePrincipal(user));
            // carol is cached as a second principal so the flush shows that other users stay.
            JBossServer.cacheLogin(LoginUserRegistry.SECURITY_DOMAIN_NAME, new SimplePrincipal("carol"));
            System.out.println("authentication cache: "
                    + JBossServer.getAuthenticationCachePrincipals(LoginUserRegistry.SECURITY_DOMAIN_NAME));
            module.flushAuthenticationCache(user);
            System.out.println("after flushAuthenticationCache(" + user + "): "
                    + JBossServer.getAuthenticationCachePrincipals(LoginUserRegistry.SECURITY_DOMAIN_NAME));
        }
        catch (LoginException e)
        {
            // A wrong password or an unknown user ends here, and finally still shuts the server
            // down.
            System.out.println("login failed: " + e);
        }
        finally
        {
            directory.shutDown(true);
        }
    }
}
