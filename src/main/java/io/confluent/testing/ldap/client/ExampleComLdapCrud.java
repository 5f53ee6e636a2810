/*
 * Writes test users and groups into a dc=example,dc=com LDAP directory on localhost, binding as
 * uid=admin,ou=system. Each public method builds UnboundID add or modify requests for DNs under
 * ou=users or ou=groups and hands them to send. send opens one connection per call and runs the
 * requests in order. It treats entries and members that already exist as success, so repeating a
 * call is harmless.
 */
package io.confluent.testing.ldap.client;

import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPRequest;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** Users and groups of the suite's dc=example,dc=com directory, written over LDAP as its admin. */
public class ExampleComLdapCrud implements LdapCrud {
  private static final String ADMIN_DN = "uid=admin,ou=system";
  private static final String ADMIN_PASSWORD = "secret";

  private final int ldapPort;

  public ExampleComLdapCrud(int ldapPort) {
    this.ldapPort = ldapPort;
  }

  @Override
  public void createUser(String user) {
    // The single-argument form uses the user name as the password.
    createUser(user, user);
  }

  @Override
  public void createUser(String user, String password) {
    send(userAdd(user, password));
  }

  @Override
  public void createUsers(String... users) {
    createUsers(Arrays.asList(users));
  }

  @Override
  public void createUsers(List<String> users) {
    // All users go over one connection; the first failing request stops the rest.
    send(users.stream().map(user -> userAdd(user, user)).toArray(LDAPRequest[]::new));
  }

  @Override
  public void createGroups(List<String> groups) {
    send(groups.stream().map(ExampleComLdapCrud::groupAdd).toArray(LDAPRequest[]::new));
  }

  @Override
  public void addUserToGroup(String user, String group) {
    // The arguments are swapped here, because groupUsers takes the group first.
    groupUsers(group, user);
  }

  @Override
  public void groupUsers(String group, String... users) {
    Stream<LDAPRequest> memberAdds = Arrays.stream(users).map(user -> new ModifyRequest(
        groupDn(group), new Modification(ModificationType.ADD, "member", userDn(user))));
    // The group add goes first so that the member modifications have an entry to change. If the
    // group already exists, its add returns ENTRY_ALREADY_EXISTS and is passed over.
    send(Stream.concat(Stream.of(groupAdd(group)), memberAdds).toArray(LDAPRequest[]::new));
  }

  private static AddRequest userAdd(String user, String password) {
    return new AddRequest(userDn(user),
        new Attribute("objectClass", "top", "person", "organizationalPerson", "inetOrgPerson"),
        new Attribute("uid", user), new Attribute("cn", user), new Attribute("sn", user),
        new Attribute("userPassword", password));
  }

  private static AddRequest groupAdd(String group) {
    return new AddRequest(groupDn(group),
        new Attribute("objectClass", "top", "groupOfNames"), new Attribute("cn", group));
  }

  private static String userDn(String user) {
    // RDN renders the value with DN escaping, so a name containing a comma cannot split into two
    // RDNs.
    return new RDN("uid", user) + ",ou=users,dc=example,dc=com";
  }

  private static String groupDn(String group) {
    return new RDN("cn", group) + ",ou=groups,dc=example,dc=com";
  }

  /** Sends the requests as the admin; an entry or member that already exists counts as done. */
  private void send(LDAPRequest... requests) {
    try (LDAPConnection connection =
             new LDAPConnection("localhost", ldapPort, ADMIN_DN, ADMIN_PASSWORD)) {
      for (LDAPRequest request : requests) {
        ResultCode code = connection.processOperation(request).getResultCode();
        // Only these three codes pass. Any other code aborts the remaining requests, with the code
        // and the request in the message.
        if (code != ResultCode.SUCCESS && code != ResultCode.ENTRY_ALREADY_EXISTS
            && code != ResultCode.ATTRIBUTE_OR_VALUE_EXISTS) {
          throw new IllegalStateException(code + " for " + request);
        }
      }
    } catch (LDAPException e) {
      throw new IllegalStateException("LDAP on port " + ldapPort + " failed", e);
    }
  }
}
