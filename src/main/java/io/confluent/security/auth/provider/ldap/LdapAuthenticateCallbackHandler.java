package io.confluent.security.auth.provider.ldap;

import io.confluent.rbacapi.auth.PasswordCallbackHandler;

import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDAP user store: finds the user's entry by uid, then binds as it with the password. A lost
 * or closed connection or a time-out is tried once more. With the LDAP principal mapping the
 * principal is the uid as the directory stores it, else the login as typed.
 */
public class LdapAuthenticateCallbackHandler extends PasswordCallbackHandler {
  public static final String PRINCIPAL_MAPPING = "principal.mapping";
  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticateCallbackHandler.class);
  private static final String USER_NAME_ATTRIBUTE = "uid";

  private final LdapContexts contexts;
  private final LdapPrincipalMapping principalMapping;

  /** The ldap.* configs, without their prefix. */
  public LdapAuthenticateCallbackHandler(Map<String, ?> ldapConfigs) {
    contexts = new LdapContexts(ldapConfigs);
    Object mapping = ldapConfigs.get(PRINCIPAL_MAPPING);
    // Trimmed and upper-cased first. A value that names no mapping fails construction with
    // IllegalArgumentException.
    principalMapping = mapping == null ? LdapPrincipalMapping.DEFAULT
        : LdapPrincipalMapping.valueOf(mapping.toString().trim().toUpperCase());
  }

  /** The principal's name as the mapping has it, or null if the login fails. */
  @Override
  protected String authenticate(String user, String password) {
    String uid = uid(user, password);
    if (uid == null) {
      return null;
    }
    return principalMapping == LdapPrincipalMapping.LDAP ? uid : user;
  }

  /** The uid of the user as stored, or null if the login fails. */
  private String uid(String user, String password) {
    // At most two attempts, the second only after a retriable failure. Any other failure is logged
    // and fails the login.
    for (int attempt = 1; ; attempt++) {
      try {
        return bind(user, password);
      } catch (NamingException e) {
        if (attempt > 1 || !LdapContexts.retriable(e)) {
          log.info("LDAP login of {} failed", user, e);
          return null;
        }
      }
    }
  }

  private String bind(String user, String password) throws NamingException {
    // Refused before reaching LDAP. A simple bind with an empty password is an unauthenticated
    // bind, which a server may accept.
    if (user.isEmpty() || password.isEmpty()) {
      return null;
    }
    DirContext context = contexts.context();
    NamingEnumeration<SearchResult> results = null;
    SearchResult entry;
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      // The user is passed as a filter argument, so JNDI escapes it. Only the first match is used.
      results =
          context.search("", "(" + USER_NAME_ATTRIBUTE + "={0})", new Object[] {user}, controls);
      if (!results.hasMore()) {
        return null;
      }
      entry = results.next();
    } finally {
      // the connection is released once the results are closed too
      if (results != null) {
        results.close();
      }
      LdapContexts.close(context);
    }
    try {
      // Binds as the found entry. A wrong password fails the login and is not retried, while other
      // naming failures reach uid().
      LdapContexts.close(contexts.context(entry.getNameInNamespace(), password));
    } catch (AuthenticationException e) {
      return null;
    }
    // The stored uid, which the LDAP mapping uses as the principal name.
    return entry.getAttributes().get(USER_NAME_ATTRIBUTE).get().toString();
  }
}
