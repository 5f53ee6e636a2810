package functional.stubs;

import io.confluent.rbacapi.auth.PasswordCallbackHandler;

import java.util.List;

/**
 * The stub host's user store: with no users anyone may log in; with users, those users, each
 * with its name as password.
 */
public class StubAuthenticateCallbackHandler extends PasswordCallbackHandler {
  private final List<String> users;

  public StubAuthenticateCallbackHandler() {
    this(null);
  }

  public StubAuthenticateCallbackHandler(List<String> users) {
    this.users = users;
  }

  @Override
  protected String authenticate(String user, String password) {
    return users == null || users.contains(user) && user.equals(password) ? user : null;
  }
}
