package functional.stubs;

import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.authorizer.EmbeddedAuthorizer;
import io.confluent.security.rbac.RbacRoles;

import java.util.Collections;

/** The stub host's authorizer: the product's, over an empty cache and no super users. */
public class StubAuthorizer extends EmbeddedAuthorizer {

  public StubAuthorizer() {
    super(new DefaultAuthCache(RbacRoles.loadDefaultPolicy(false)), Collections.emptySet());
  }
}
