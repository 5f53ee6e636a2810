package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Decides whether a principal connecting from a host may perform each action. */
public interface Authorizer {

  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);

  /** The same, for a request whose id an audit log may record. */
  default List<AuthorizeResult> authorize(KafkaPrincipal principal, String host,
                                          List<Action> actions, String requestId) {
    return authorize(principal, host, actions);
  }
}
