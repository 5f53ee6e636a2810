/*
 * Builds an MdsScope step by step: withKafka creates the builder with a Kafka cluster id.
 * withConnect and withKSQL then add a connect-cluster or ksql-cluster entry to the same
 * Scope.Builder, and build wraps the resulting Scope.
 */
package utils;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.security.authorizer.Scope;

/** Scopes of a Kafka cluster and of the clusters that belong to it. */
public class ScopeBuilder {
  private final Scope.Builder builder = new Scope.Builder();

  private ScopeBuilder(String kafkaClusterId) {
    builder.withKafkaCluster(kafkaClusterId);
  }

  public static ScopeBuilder withKafka(String kafkaClusterId) {
    return new ScopeBuilder(kafkaClusterId);
  }

  public ScopeBuilder withConnect(String connectClusterId) {
    builder.withCluster("connect-cluster", connectClusterId);
    return this;
  }

  public ScopeBuilder withKSQL(String ksqlClusterId) {
    builder.withCluster("ksql-cluster", ksqlClusterId);
    return this;
  }

  public MdsScope build() {
    return new MdsScope(builder.build());
  }
}
