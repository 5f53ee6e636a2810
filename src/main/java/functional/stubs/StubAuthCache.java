package functional.stubs;

import io.confluent.security.auth.metadata.DefaultAuthCache;
import io.confluent.security.rbac.RbacRoles;

/** The stub host's cache: the product's in-memory cache, filled only by the stub store. */
public class StubAuthCache extends DefaultAuthCache {

  public StubAuthCache(RbacRoles rbacRoles) {
    super(rbacRoles);
  }
}
