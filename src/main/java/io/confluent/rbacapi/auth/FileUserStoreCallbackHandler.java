/*
 * Loads a login file into memory once, when the object is built, and checks logins against it.
 * Each usable line maps a user to a password. PasswordCallbackHandler.handle calls authenticate,
 * which compares the given password with the stored one byte for byte.
 */
package io.confluent.rbacapi.auth;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/** The FILE user store: a hash login file of "user: password" lines, read when it is made. */
public class FileUserStoreCallbackHandler extends PasswordCallbackHandler {
  private final Map<String, String> passwords = new HashMap<>();

  public FileUserStoreCallbackHandler(String path) {
    try {
      for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
        int colon = line.indexOf(':');
        // Lines are skipped if they have no colon, start with the colon, or start with # after
        // trimming.
        if (colon > 0 && !line.trim().startsWith("#")) {
          // Only the text between the colon and the first comma counts, so "mds: mds,admin" stores
          // the password "mds". A later line for the same user replaces an earlier one.
          String password = line.substring(colon + 1).split(",")[0].trim();
          passwords.put(line.substring(0, colon).trim(), password);
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read user store " + path, e);
    }
  }

  @Override
  protected String authenticate(String user, String password) {
    String expected = passwords.get(user);
    boolean matches = expected != null && MessageDigest.isEqual(
        expected.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
    // The principal is the login name itself, so handle never renames the name callback. An
    // unknown user fails.
    return matches ? user : null;
  }
}
