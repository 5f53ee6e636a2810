package io.confluent.rbacdb.provider;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.EmbeddedAuthorizer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.common.ClusterResource;
import org.apache.kafka.server.authorizer.internals.ConfluentAuthorizerServerInfo;

/**
 * The cloud RBAC service's store of role bindings in PostgreSQL. Its store and authorizer come
 * with the cloud service; until then it cannot be started.
 */
public class ControlPlaneDBProvider {

  public void onUpdate(ClusterResource clusterResource) {
  }

  public void configure(Map<String, ?> configs) {
  }

  public CompletableFuture<Void> start(ConfluentAuthorizerServerInfo serverInfo,
                                       Map<String, ?> configs) {
    throw new UnsupportedOperationException("The PostgreSQL store comes with the cloud service");
  }

  public AuthStore authStore() {
    throw new UnsupportedOperationException("The PostgreSQL store comes with the cloud service");
  }

  public EmbeddedAuthorizer createRbacAuthorizer() {
    throw new UnsupportedOperationException("The PostgreSQL store comes with the cloud service");
  }
}
