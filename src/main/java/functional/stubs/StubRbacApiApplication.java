package functional.stubs;

import io.confluent.rbacapi.app.RbacApiAppConfig;
import io.confluent.rbacapi.app.RbacApiApplication;
import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.Authorizer;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.util.List;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;

/**
 * The Metadata Service on the stub host: the real application over the host pieces it is handed.
 * The user lists are those the callback handler was made with: it alone decides who logs in.
 */
public class StubRbacApiApplication extends RbacApiApplication {
  public StubRbacApiApplication(RbacApiAppConfig config, Authorizer authorizer, AuthStore authStore,
                                JwtProvider jwtProvider, AuthenticateCallbackHandler callbackHandler,
                                ConfluentAdmin admin, List<String> validUsers,
                                List<String> invalidUsers) {
    super(config, authorizer, authStore, jwtProvider, callbackHandler, admin);
  }
}
