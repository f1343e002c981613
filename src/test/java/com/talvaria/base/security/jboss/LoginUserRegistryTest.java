package com.talvaria.base.security.jboss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvaria.example.LoginExample;
import com.talvaria.example.LoginExample.CallerLoginModule;
import com.talvaria.example.LoginExample.UserPasswordHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import jbossstub.JBossServer;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginUserRegistryTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new test instance for each test, so the Subject starts empty; module passes
     * this same Subject to initialize, which lets the tests inspect what commit adds.
     */
    private final Subject subject = new Subject();

    private CallerLoginModule module(CallbackHandler handler, String loggingLevel)
    {
        // Only loggingLevel and loggingPath are set, so DsSecurityProvider.log is written in the
        // temporary folder.
        Map<String, String> options = new HashMap<String, String>();
        options.put("loggingLevel", loggingLevel);
        options.put("loggingPath", folder.getRoot().getPath());
        CallerLoginModule module = new CallerLoginModule();
        module.initialize(subject, handler, new HashMap(), options);
        return module;
    }

    @Test
    public void callbackHandlerGivesNameAndPasswordAndCallsAreLoggedAtInfo() throws Exception
    {
        CallerLoginModule module = module(new UserPasswordHandler("alice", "pw"), "info");
        assertArrayEquals(new String[] { "alice", "pw" }, module.getUserNameAndPasswordFromCallbackHandler());
        String log = new String(Files.readAllBytes(new File(folder.getRoot(), "DsSecurityProvider.log").toPath()));
        // Log lines end their header with "]: ", so this matches the entry record written for the
        // callback method at the info level.
        assertTrue(log, log.contains("]: Enter LoginUserRegistry.getUserNameAndPasswordFromCallbackHandler"));
    }

    @Test
    public void missingHandlerUserOrPasswordIsRefused()
    {
        // A null handler, a null user name and an empty password must each end in LoginException
        // rather than in a returned pair.
        CallbackHandler[] handlers = { null, new UserPasswordHandler(null, "pw"),
                new UserPasswordHandler("alice", "") };
        for (CallbackHandler handler : handlers)
        {
            try
            {
                module(handler, "severe").getUserNameAndPasswordFromCallbackHandler();
                fail("no LoginException");
            }
            catch (LoginException expected)
            {
            }
        }
    }

    @Test
    public void committedPrincipalsCarryMappedRolesUntilLogoutOrAbort() throws Exception
    {
        CallerLoginModule module = module(null, "off");
        // Before addPrincipal there is nothing to commit, so commit reports false and leaves the
        // Subject untouched.
        assertFalse(module.commit());
        assertTrue(subject.getPrincipals().isEmpty());

        module.addPrincipal("alice", new String[] { "PlantOpsInternal", "PlantOpsGuest", "Unknown" });
        assertTrue(module.commit());
        assertTrue(subject.getPrincipals().contains(new SimplePrincipal("alice")));
        SimpleGroup roles = LoginExample.rolesGroup(subject);
        // PlantOpsInternal comes back renamed to PLANTOPS_INTERNAL, PlantOpsGuest stays unchanged
        // and Unknown is dropped, which gives two members.
        assertTrue(roles.isMember(new SimplePrincipal("PLANTOPS_INTERNAL")));
        assertTrue(roles.isMember(new SimplePrincipal("PlantOpsGuest")));
        assertEquals(2, Collections.list(roles.members()).size());

        assertTrue(module.logout());
        assertTrue(subject.getPrincipals().isEmpty());
        // Committing again gives abort principals to remove, and abort must clear them as logout
        // did.
        module.commit();
        assertTrue(module.abort());
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void flushRemovesOnlyThatUserFromTheServersCache() throws Exception
    {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, JBossServer.class.getName());
        String domain = LoginUserRegistry.SECURITY_DOMAIN_NAME;
        JBossServer.cacheLogin(domain, new SimplePrincipal("alice"));
        JBossServer.cacheLogin(domain, new SimplePrincipal("bob"));
        CallerLoginModule module = module(null, "off");

        // An empty user name flushes nobody, and both cached principals remain.
        module.flushAuthenticationCache("");
        assertEquals(2, JBossServer.getAuthenticationCachePrincipals(domain).size());
        module.flushAuthenticationCache("alice");
        assertEquals(Collections.singletonList(new SimplePrincipal("bob")), JBossServer.getAuthenticationCachePrincipals(domain));
    }
}
