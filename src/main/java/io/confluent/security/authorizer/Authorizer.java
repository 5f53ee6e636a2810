package io.confluent.security.authorizer;

import java.util.List;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Decides whether a principal connecting from a host may perform each action. */
public interface Authorizer {

  List<AuthorizeResult> authorize(KafkaPrincipal principal, String host, List<Action> actions);
}
