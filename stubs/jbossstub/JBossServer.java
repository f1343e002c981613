/*
 * Stand-in for the JBoss server that LoginUserRegistry.flushAuthenticationCache talks to:
 * its naming service (a JNDI InitialContextFactory whose context answers only
 * "jmx/invoker/RMIAdaptor") and its JMX invoker, which serves the authentication cache of
 * jboss.security:service=JaasSecurityManager. The cache holds principals per security domain;
 * the caller fills it with cacheLogin, standing for the logins that JBoss cached.
 * Not JBoss itself: only what LoginUserRegistry calls. Select it with
 * java.naming.factory.initial=jbossstub.JBossServer.
 */
package jbossstub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class JBossServer implements InitialContextFactory
{
    private static final Map<String, List<Principal>> authenticationCache = new HashMap<String, List<Principal>>();

    public static synchronized void cacheLogin(String domain, Principal principal)
    {
        if (!authenticationCache.containsKey(domain))
        {
            authenticationCache.put(domain, new ArrayList<Principal>());
        }
        authenticationCache.get(domain).add(principal);
    }

    public static synchronized List<Principal> getAuthenticationCachePrincipals(String domain)
    {
        List<Principal> principals = authenticationCache.get(domain);
        return principals == null ? new ArrayList<Principal>() : new ArrayList<Principal>(principals);
    }

    private static synchronized void flushAuthenticationCache(String domain, Principal principal)
    {
        List<Principal> principals = authenticationCache.get(domain);
        if (principals != null)
        {
            principals.remove(principal);
        }
    }

    public Context getInitialContext(Hashtable<?, ?> environment)
    {
        return (Context) Proxy.newProxyInstance(JBossServer.class.getClassLoader(), new Class[] { Context.class },
                new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
                    {
                        // In this stub every Context method other than lookup throws
                        // OperationNotSupportedException, close included, whereas a real JNDI
                        // context supports close and the other operations.
                        if (!method.getName().equals("lookup"))
                        {
                            throw new OperationNotSupportedException(method.getName());
                        }
                        if (!"jmx/invoker/RMIAdaptor".equals(args[0].toString()))
                        {
                            throw new NameNotFoundException(args[0].toString());
                        }
                        return new RMIAdaptor();
                    }
                });
    }

    /** The JMX invoker: LoginUserRegistry finds its invoke method by reflection. */
    public static class RMIAdaptor implements Remote
    {
        public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
                throws Exception
        {
            if (!name.equals(new ObjectName("jboss.security:service=JaasSecurityManager")))
            {
                throw new InstanceNotFoundException(name.toString());
            }
            if (operationName.equals("getAuthenticationCachePrincipals"))
            {
                return getAuthenticationCachePrincipals((String) params[0]);
            }
            if (operationName.equals("flushAuthenticationCache"))
            {
                flushAuthenticationCache((String) params[0], (Principal) params[1]);
                return null;
            }
            throw new ReflectionException(new NoSuchMethodException(operationName));
        }
    }
}
