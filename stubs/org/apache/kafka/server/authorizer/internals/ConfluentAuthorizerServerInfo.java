// Stand-in for the vendor's ConfluentAuthorizerServerInfo (not on Maven Central): what the broker
// tells its authorizer about itself, Kafka's AuthorizerServerInfo plus the broker's metrics.
package org.apache.kafka.server.authorizer.internals;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.server.authorizer.AuthorizerServerInfo;

public interface ConfluentAuthorizerServerInfo extends AuthorizerServerInfo {

  Metrics metrics();
}
