/*
 * The ACLs of a ZooKeeper-backed AclAuthorizer are mirrored into the store under one scope. start
 * copies the current set in batches and records it, then schedules follow. On each run, follow
 * diffs ZooKeeper against the last recorded set and applies the additions and removals. migrated
 * is written by start before scheduling, and after that only by the single executor thread.
 */
package io.confluent.security.authorizer.acl;

import io.confluent.security.auth.metadata.AuthStore;
import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kafka.security.authorizer.AclAuthorizer;

import org.apache.kafka.common.acl.AclBinding;
import org.apache.kafka.common.acl.AclBindingFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the ACLs that Kafka's AclAuthorizer keeps in ZooKeeper into the store, in batches, then
 * follows what changes there.
 */
public class ZkAclMigration implements AutoCloseable {
  private static final Logger log = LoggerFactory.getLogger(ZkAclMigration.class);
  /**
   * The delay is fixed, counted from the end of one run to the start of the next.
   */
  private static final long FOLLOW_INTERVAL_MS = 200;

  private final AclAuthorizer zkAcls = new AclAuthorizer();
  private final AuthStore authStore;
  private final Scope scope;
  private final int batchSize;
  /**
   * The thread is a daemon, so the follower does not keep the JVM alive.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread thread = new Thread(r, "zk-acl-migration");
    thread.setDaemon(true);
    return thread;
  });
  private Set<AclBinding> migrated = Collections.emptySet();

  public ZkAclMigration(String zkConnect, int batchSize, AuthStore authStore, Scope scope) {
    this.authStore = authStore;
    this.scope = scope;
    this.batchSize = batchSize;
    zkAcls.configure(Collections.singletonMap("zookeeper.connect", zkConnect));
  }

  /** Copies what ZooKeeper holds now, then follows its changes. */
  public void start() {
    List<AclBinding> initial = new ArrayList<>(current());
    // With 250 ACLs and a batchSize of 100, batches start at 0, 100 and 200 and log 100, 200 and
    // then 250 of 250. batchSize must be positive, or from never advances.
    for (int from = 0; from < initial.size(); from += batchSize) {
      List<AclBinding> batch = initial.subList(from, Math.min(from + batchSize, initial.size()));
      batch.forEach(binding -> AclBindings.create(authStore, scope, binding));
      log.info("Migrated {} ZooKeeper ACLs of {}", from + batch.size(), initial.size());
    }
    // The set is recorded before scheduling, so the first follow diffs against what was copied
    // rather than adding it all again.
    migrated = new HashSet<>(initial);
    executor.scheduleWithFixedDelay(this::follow, FOLLOW_INTERVAL_MS, FOLLOW_INTERVAL_MS,
        TimeUnit.MILLISECONDS);
  }

  private Set<AclBinding> current() {
    Set<AclBinding> bindings = new HashSet<>();
    zkAcls.acls(AclBindingFilter.ANY).forEach(bindings::add);
    return bindings;
  }

  private void follow() {
    try {
      Set<AclBinding> now = current();
      now.stream().filter(b -> !migrated.contains(b))
          .forEach(binding -> AclBindings.create(authStore, scope, binding));
      migrated.stream().filter(b -> !now.contains(b))
          .forEach(binding -> authStore.removeAclRule(scope, ResourcePattern.from(binding.pattern()),
              AclRule.from(binding.entry())));
      // migrated is replaced only after both passes, so a failed run leaves the old set in place
      // and the next run recomputes the diff.
      migrated = now;
    } catch (RuntimeException e) {
      log.warn("Following ZooKeeper ACLs failed, trying again", e);
    }
  }

  @Override
  public void close() {
    executor.shutdownNow();
    zkAcls.close();
  }
}
