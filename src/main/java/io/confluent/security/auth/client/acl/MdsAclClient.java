/*
 * Describes ACLs through a RestClient built from the configs. configure must run before
 * describeAcls, because restClient is null until then, and a second configure replaces the client.
 */
package io.confluent.security.auth.client.acl;

import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.auth.client.rest.entities.AclFilter;

import java.util.Collection;
import java.util.Map;

import org.apache.kafka.common.acl.AclBinding;

/** Reads the centralized ACLs of the Metadata Service. */
public class MdsAclClient implements AutoCloseable {
  private RestClient restClient;

  public void configure(Map<String, ?> configs) {
    restClient = new RestClient(configs);
  }

  public Collection<AclBinding> describeAcls(AclFilter filter) {
    return restClient.describeAcls(filter);
  }

  @Override
  public void close() {
  }
}
