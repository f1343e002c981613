/*
 * Stand-in for java.security.acl.Group, which left the JDK in Java 14 and which
 * PicketBox's SimpleGroup implements. Only the members PicketBox calls.
 * It is compiled on its own and loaded with -Xbootclasspath/a: (see pom.xml).
 */
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal
{
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
