/*
 * Runs a login-module lifecycle around a Subject. initialize stores the Subject, the
 * CallbackHandler and the logging setup, getUserNameAndPasswordFromCallbackHandler reads the
 * credentials, and addPrincipal records a success by queuing a user principal and a "Roles" group.
 * commit copies the queued principals into the Subject, abort and logout take them out again, and
 * m_principalsInSubject records whether that copy has happened. initialize must run first, because
 * the other steps read the state it sets. The class also reaches the JMX server through JNDI and
 * calls its invoke operation by reflection to drop one user from the domain's authentication
 * cache.
 */
package com.talvaria.base.security.jboss;

import com.talvaria.base.security.shared.FileLogger;
import com.talvaria.base.security.shared.StackTrace;

import java.io.IOException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

/**
 * Common functions for authenticating users.
 *
 */
public abstract class LoginUserRegistry
{
    /**
     * Principals queued by addPrincipal; they enter the Subject only in commit, and abort and
     * logout remove exactly these objects.
     */
    public ArrayList m_principalsForSubject = new ArrayList();

    /**
     * Set only by addPrincipal; while it is false, commit returns false and leaves the Subject
     * untouched.
     */
    public boolean m_loginSucceeded;
    /**
     * True from commit until the next abort or logout, so removal runs only after the principals
     * were added.
     */
    public boolean m_principalsInSubject;
    public Subject m_subject;
    public CallbackHandler m_callbackHandler;

    public boolean m_allowMagicPasswordIfDatabaseNotAvailable;
    /**
     * Starts at 0, the value of FileLogger.OFF, so logMsg prints nothing until initialize sets a
     * level.
     */
    public int m_loggingLevel;

    /**
     * Static, so the naming context and server found by getServer are shared by all instances and
     * looked up once.
     */
    public static InitialContext m_initialContext = null;
    public static Remote m_server = null;

    public static final String SECURITY_DOMAIN_NAME = "ProductionCentre";

    /**
     * Queues the user principal and a "Roles" group holding one SimpleGroup per recognised role
     * name. Other names are dropped, "PlantOpsInternal" is stored as "PLANTOPS_INTERNAL", and null
     * roles still queue an empty group. Elements must be non-null because equals is called on
     * each. Example: {"PlantOpsGuest", "Viewer"} gives a group holding only PlantOpsGuest.
     */
    public void addPrincipal(String userName, String[] roles)
    {
        m_loginSucceeded = true;

        // Add the user's name to the subject.
        m_principalsForSubject.add(new SimplePrincipal(userName));

        // Add the roles.
        SimpleGroup roleGroup = new SimpleGroup("Roles");
        m_principalsForSubject.add(roleGroup);

        if (roles != null)
        {
            for (int i = 0; i < roles.length; i++)
            {
                String rolePrincipal = roles[i];
                if (rolePrincipal.equals("PlantOpsAdmin"))
                    roleGroup.addMember(new SimpleGroup("PlantOpsAdmin"));
                else if (rolePrincipal.equals("PlantOpsDesigner"))
                    roleGroup.addMember(new SimpleGroup("PlantOpsDesigner"));
                else if (rolePrincipal.equals("PlantOpsSupervisor"))
                    roleGroup.addMember(new SimpleGroup("PlantOpsSupervisor"));
                else if (rolePrincipal.equals("PlantOpsOperator"))
                    roleGroup.addMember(new SimpleGroup("PlantOpsOperator"));
                else if (rolePrincipal.equals("PlantOpsGuest"))
                    roleGroup.addMember(new SimpleGroup("PlantOpsGuest"));
                else if (rolePrincipal.equals("PlantOpsInternal"))
                    roleGroup.addMember(new SimpleGroup("PLANTOPS_INTERNAL"));
            }
        }
    }

    /**
     * Retrieve the user name and password from the CallbackHandler.
     */
    public String[] getUserNameAndPasswordFromCallbackHandler() throws LoginException
    {
        // Needs m_callbackHandler from initialize. Returns {userName, password}; an empty name
        // passes but a null one fails, and a null or zero-length password fails.
        logMsg(StackTrace.make(this), "Enter LoginUserRegistry.getUserNameAndPasswordFromCallbackHandler");

        try
        {
            if (m_callbackHandler == null)
            {
                throw new LoginException("No CallbackHandler Specified");
            }

            // Order matters: after handle returns, index 0 is read as the name and index 1 as the
            // password.
            Callback[] callbacks = new Callback[2];
            callbacks[0] = new NameCallback("username: ");
            callbacks[1] = new PasswordCallback("password: ", false);

            try
            {
                m_callbackHandler.handle(callbacks);
            }
            catch (IOException e)
            {
                // Both handler failures become LoginException, so callers catch a single type.
                e.printStackTrace();
                throw new LoginException(e.toString());
            }
            catch (UnsupportedCallbackException e)
            {
                e.printStackTrace();
                throw new LoginException(e.toString() + " " + e.getCallback().toString());
            }

            String userName = ((NameCallback) callbacks[0]).getName();
            if (userName == null)
            {
                throw new LoginException("Username not supplied.");
            }

            PasswordCallback passwordCallback = ((PasswordCallback) callbacks[1]);
            char[] passwordCharArray = passwordCallback.getPassword();

            // getPassword returns a copy, so the callback's own copy can be cleared now; the
            // secret then lives only in passwordCharArray and the returned String.
            passwordCallback.clearPassword();

            if (passwordCharArray == null || passwordCharArray.length < 1)
            {
                throw new LoginException("Authentication Failed: User " + userName + ".  Password not supplied");
            }

            String password = new String(passwordCharArray);

            return new String[]
            {
                    userName, password
            };
        }
        finally
        {
            logMsg(StackTrace.make(this), "Exit LoginUserRegistry.getUserNameAndPasswordFromCallbackHandler");
        }
    }

    /**
     * Clear out any state we've set.
     */
    public boolean abort() throws LoginException
    {
        logMsg(StackTrace.make(this), "Enter DSLoginModule.abort");

        try
        {
            // Principals are removed only if commit put them in; either way abort returns true.
            if (m_principalsInSubject)
            {
                m_subject.getPrincipals().removeAll(m_principalsForSubject);
                m_principalsInSubject = false;
            }

            return true;
        }
        finally
        {
            logMsg(StackTrace.make(this), "Exit DSLoginModule.abort");
        }
    }

    public boolean commit() throws LoginException
    {
        logMsg(StackTrace.make(this), "Enter DSLoginModule.commit");

        try
        {
            // With no addPrincipal call there is nothing to add; under JAAS, a false commit tells
            // the caller to ignore this module.
            if (!m_loginSucceeded)
            {
                // login did not succeed
                return false;
            }

            // Add prinicipals to subject
            m_subject.getPrincipals().addAll(m_principalsForSubject);
            m_principalsInSubject = true;

            return true;
        }
        finally
        {
            logMsg(StackTrace.make(this), "Exit DSLoginModule.commit");
        }
    }

    public boolean logout() throws LoginException
    {
        logMsg(StackTrace.make(this), "Enter DSLoginModule.logout");

        try
        {
            // Remove prinicipals from subject
            if (m_principalsInSubject)
            {
                m_subject.getPrincipals().removeAll(m_principalsForSubject);
                m_principalsInSubject = false;
            }
            return true;
        }
        finally
        {
            logMsg(StackTrace.make(this), "Exit DSLoginModule.logout");
        }
    }

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options)
    {
        logMsg(StackTrace.make(this), "Enter DSLoginModule.initialize");

        m_subject = subject;
        m_callbackHandler = callbackHandler;

        // new Boolean(String) is true only for "true" in any case, so a missing option gives
        // false; options itself must not be null.
        m_allowMagicPasswordIfDatabaseNotAvailable = new Boolean(
                (String) options.get("allowMagicPasswordIfDatabaseNotAvailable")).booleanValue();

        m_loggingLevel = FileLogger.OFF;
        String loggingLevel = (String) options.get("loggingLevel");
        if (loggingLevel == null)
        {
            loggingLevel = "";
        }
        // Only "severe" or "info", ignoring case, turn logging on; "debug" or a missing option
        // leaves it OFF.
        if (loggingLevel.equalsIgnoreCase("severe"))
        {
            m_loggingLevel = FileLogger.SEVERE;
        }
        else if (loggingLevel.equalsIgnoreCase("info"))
        {
            m_loggingLevel = FileLogger.INFO;
        }

        if (m_loggingLevel != FileLogger.OFF)
        {
            String loggingPath = (String) options.get("loggingPath");
            if (loggingPath == null)
            {
                loggingPath = System.getProperty("user.home");
            }
            loggingPath = loggingPath.trim();

            // FileLogger is a single shared instance, so this level and path replace those set by
            // any other instance.
            FileLogger.getLogger().initialize(m_loggingLevel, loggingPath);
        }

        logMsg(StackTrace.make(this), "Exit DSLoginModule.initialize");
    }

    public void logMsg(StackTrace stackTrace, String msg)
    {
        // Echoes to standard output whenever the level is not OFF, but FileLogger writes only at
        // INFO; at SEVERE a message reaches the console but not the file.
        if (m_loggingLevel != FileLogger.OFF)
        {
            System.out.println(msg);
            FileLogger.getLogger().logMsg(stackTrace, msg);
        }
    }

    public Remote getServer() throws Exception
    {
        // The first call creates the context and looks up the RMI adaptor, and later calls reuse
        // it. If the lookup throws, m_server stays null and the next call tries again.
        if (m_initialContext == null)
        {
            m_initialContext = new InitialContext();
        }

        if (m_server == null)
        {
            m_server = (Remote) m_initialContext.lookup("jmx/invoker/RMIAdaptor");
        }

        return m_server;
    }

    /**
     * Invoke operation opName on the given ObjectName
     */
    public Object invoke(Remote server, ObjectName name, String opName, Object[] params, String[] signature)
            throws Exception
    {

        // getMethod needs a public invoke with exactly these four parameter types on the server's
        // runtime class, or it throws NoSuchMethodException; exceptions from the target arrive
        // wrapped in InvocationTargetException.
        Class[] parameterTypes = new Class[]
        {
                ObjectName.class,
                String.class,
                Object[].class,
                String[].class
        };

        // Get the method object from the server.

        Method method = server.getClass().getMethod("invoke", parameterTypes);

        // Invoke the invoke method.

        return method.invoke(server, new Object[]
        {
                name, opName, params, signature
        });
    }

    public void flushAuthenticationCache(String username) throws Exception
    {
        if (username == null || username.length() == 0) return;

        ObjectName name = new ObjectName("jboss.security:service=JaasSecurityManager");
        Object[] params = new Object[]
        {
                SECURITY_DOMAIN_NAME
        };
        String[] sig = new String[]
        {
                "java.lang.String"
        };

        // Get all currently logged in user principals

        Object result = invoke(getServer(), name, "getAuthenticationCachePrincipals", params, sig);

        // Check result

        if (result != null && result instanceof List)
        {
            // Extract user

            List cachePrincipals = (List) result;

            // The match is exact and case-sensitive on getName, and only the first match is
            // flushed; each element must be a Principal for the cast. A result that is not a List
            // flushes nothing.
            Principal principal = null;

            for (int i = 0; i < cachePrincipals.size(); i++)
            {
                Principal p = (Principal) cachePrincipals.get(i);

                if (username.equals(p.getName()))
                {
                    principal = p;
                    break;
                }
            }

            // Invalidate principal

            if (principal != null)
            {
                params = new Object[]
                {
                        SECURITY_DOMAIN_NAME, principal
                };
                sig = new String[]
                {
                        "java.lang.String", "java.security.Principal"
                };

                invoke(getServer(), name, "flushAuthenticationCache", params, sig);
            }
        }
    }
}
