package io.confluent.security.auth.provider.ldap;

import java.util.List;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDAP user store: finds the user's entry by uid, then binds as it with the password. A lost
 * or closed connection or a time-out is tried once more. With the LDAP principal mapping the name
 * callback is given the uid as the directory stores it.
 */
public class LdapAuthenticateCallbackHandler implements AuthenticateCallbackHandler {
  public static final String PRINCIPAL_MAPPING = "principal.mapping";
  private static final Logger log = LoggerFactory.getLogger(LdapAuthenticateCallbackHandler.class);
  private static final String USER_NAME_ATTRIBUTE = "uid";

  private final LdapContexts contexts;
  private final LdapPrincipalMapping principalMapping;

  /** The ldap.* configs, without their prefix. */
  public LdapAuthenticateCallbackHandler(Map<String, ?> ldapConfigs) {
    contexts = new LdapContexts(ldapConfigs);
    Object mapping = ldapConfigs.get(PRINCIPAL_MAPPING);
    principalMapping = mapping == null ? LdapPrincipalMapping.DEFAULT
        : LdapPrincipalMapping.valueOf(mapping.toString().trim().toUpperCase());
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    NameCallback name = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        name = (NameCallback) callback;
      } else if (callback instanceof PlainAuthenticateCallback) {
        PlainAuthenticateCallback plain = (PlainAuthenticateCallback) callback;
        String uid = authenticate(name.getDefaultName(), new String(plain.password()));
        plain.authenticated(uid != null);
        if (uid != null && principalMapping == LdapPrincipalMapping.LDAP) {
          name.setName(uid);
        }
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  /** The uid of the user as stored, or null if the login fails. */
  private String authenticate(String user, String password) {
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
    if (user.isEmpty() || password.isEmpty()) {
      return null;
    }
    DirContext context = contexts.context();
    SearchResult entry;
    try {
      SearchControls controls = new SearchControls();
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      NamingEnumeration<SearchResult> results =
          context.search("", "(" + USER_NAME_ATTRIBUTE + "={0})", new Object[] {user}, controls);
      if (!results.hasMore()) {
        return null;
      }
      entry = results.next();
    } finally {
      LdapContexts.close(context);
    }
    try {
      LdapContexts.close(contexts.context(entry.getNameInNamespace(), password));
    } catch (AuthenticationException e) {
      return null;
    }
    return entry.getAttributes().get(USER_NAME_ATTRIBUTE).get().toString();
  }

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
  }

  @Override
  public void close() {
  }
}
