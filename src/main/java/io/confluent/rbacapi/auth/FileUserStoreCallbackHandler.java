package io.confluent.rbacapi.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.plain.PlainAuthenticateCallback;

/** The FILE user store: a hash login file of "user: password" lines, read when it is made. */
public class FileUserStoreCallbackHandler implements AuthenticateCallbackHandler {
  private final Map<String, String> passwords = new HashMap<>();

  public FileUserStoreCallbackHandler(String path) {
    try {
      for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
        int colon = line.indexOf(':');
        if (colon > 0 && !line.trim().startsWith("#")) {
          String password = line.substring(colon + 1).split(",")[0].trim();
          passwords.put(line.substring(0, colon).trim(), password);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read user store " + path, e);
    }
  }

  @Override
  public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
    String user = null;
    for (Callback callback : callbacks) {
      if (callback instanceof NameCallback) {
        user = ((NameCallback) callback).getDefaultName();
      } else if (callback instanceof PlainAuthenticateCallback) {
        PlainAuthenticateCallback plain = (PlainAuthenticateCallback) callback;
        String expected = passwords.get(user);
        plain.authenticated(expected != null && MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.UTF_8),
            new String(plain.password()).getBytes(StandardCharsets.UTF_8)));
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
