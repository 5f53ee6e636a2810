package io.confluent.testing.ldap.client;

import java.util.List;

/** Creates the users and groups a test needs in an LDAP directory. */
public interface LdapCrud {

  /** Creates the user with its name as password. */
  void createUser(String user);

  void createUser(String user, String password);

  void createUsers(String... users);

  void createUsers(List<String> users);

  void createGroups(List<String> groups);

  /** Adds the user to the group, creating the group if it does not exist yet. */
  void addUserToGroup(String user, String group);

  void groupUsers(String group, String... users);
}
