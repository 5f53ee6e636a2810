package io.confluent.security.auth.provider.ldap;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * JNDI contexts of the directory the ldap.* configs name (their java.naming.* and com.sun.jndi.*
 * keys, without the "ldap." prefix), and which of its failures are worth one more try.
 */
class LdapContexts {
  private final Hashtable<String, Object> env = new Hashtable<>();

  LdapContexts(Map<String, ?> ldapConfigs) {
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    ldapConfigs.forEach((key, value) -> {
      if (key.startsWith("java.naming.") || key.startsWith("com.sun.jndi.")) {
        env.put(key, value.toString());
      }
    });
  }

  /** A context bound with the configured credentials. */
  DirContext context() throws NamingException {
    return new InitialDirContext(new Hashtable<>(env));
  }

  /** A context bound as the given entry, which checks its password. */
  DirContext context(String dn, String password) throws NamingException {
    Hashtable<String, Object> userEnv = new Hashtable<>(env);
    userEnv.put(Context.SECURITY_AUTHENTICATION, "simple");
    userEnv.put(Context.SECURITY_PRINCIPAL, dn);
    userEnv.put(Context.SECURITY_CREDENTIALS, password);
    return new InitialDirContext(userEnv);
  }

  /** Lost connections, closed connections and read time-outs may pass on a second try. */
  static boolean retriable(NamingException e) {
    String message = String.valueOf(e.getMessage()).toLowerCase();
    return e instanceof CommunicationException || e instanceof ServiceUnavailableException
        || message.contains("closed") || message.contains("timed out");
  }

  static void close(DirContext context) {
    try {
      if (context != null) {
        context.close();
      }
    } catch (NamingException e) {
      // nothing left to release
    }
  }
}
