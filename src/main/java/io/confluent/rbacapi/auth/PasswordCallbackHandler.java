package io.confluent.rbacapi.auth;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/**
 * A user store checking user names and passwords: the name callback is given the principal's
 * name when the store names it otherwise than the login.
 */
public abstract class PasswordCallbackHandler implements AuthenticateCallbackHandler {

  /** The name of the authenticated principal, or null if the login fails. */
  protected abstract String authenticate(String user, String password);

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    NameCallback name = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        name = (NameCallback) callback;
      } else if (callback instanceof PlainAuthenticateCallback && name != null) {
        PlainAuthenticateCallback plain = (PlainAuthenticateCallback) callback;
        String principal = authenticate(name.getDefaultName(), new String(plain.password()));
        plain.authenticated(principal != null);
        if (principal != null && !principal.equals(name.getDefaultName())) {
          name.setName(principal);
        }
      } else {
        throw new UnsupportedCallbackException(callback);
      }
    }
  }

  @Override
  public void configure(Map<String, ?> configs, String saslMechanism,
                        List<AppConfigurationEntry> jaasConfigEntries) {
  }

  @Override
  public void close() {
  }
}
