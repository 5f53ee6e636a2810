/*
 * Sends a principal's batch of actions to the Metadata Service through the given RestClient and
 * returns the results it gets back, passing the principal as its toString form. close releases
 * nothing, so the RestClient stays with the caller.
 */
package io.confluent.security.auth.client;

import io.confluent.rbacapi.entities.AuthorizeRequest;
import io.confluent.security.auth.client.rest.RestClient;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.AuthorizeResult;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Authorizes through the Metadata Service. */
public class RestAuthorizer implements AutoCloseable {
  private final RestClient restClient;

  public RestAuthorizer(RestClient restClient) {
    this.restClient = restClient;
  }

  public List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                         List<Action> actions) {
    return restClient.authorize(new AuthorizeRequest(principal.toString(), host, actions));
  }

  @Override
  public void close() {
  }
}
