/*
 * Persists authorization changes as JSON records in a single-partition compacted topic and mirrors
 * them into a DefaultAuthCache. A daemon reader thread creates the topic if needed, replays it
 * from the beginning, applies each record to the cache and publishes its position. start returns a
 * future that completes once the end offset seen at connection time is reached, which also marks
 * the cache healthy. A writer sends one record with acks=all, then blocks on the instance monitor
 * until the reader's position passes that record's offset, so a write returns only once this
 * store's cache shows it. Deletions are null values under the same key.
 */
package io.confluent.security.auth.metadata;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.security.authorizer.ResourcePattern;
import io.confluent.security.authorizer.Scope;
import io.confluent.security.authorizer.acl.AclRule;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.RoleBinding;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The store of the brokers: role bindings, ACLs and group memberships are records of a compacted
 * topic on the metadata cluster, role bindings keyed by principal, role and scope. Every broker
 * reads the topic into its cache; the Metadata Service writes it and returns once its own cache
 * holds the write.
 */
public class KafkaAuthStore implements AuthStore, AutoCloseable {
  public static final String TOPIC = "_confluent-metadata-auth";
  private static final Logger log = LoggerFactory.getLogger(KafkaAuthStore.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Everything lives in partition 0, so a single offset order covers all records and a written
   * offset can be compared directly with the reader's position.
   */
  private static final TopicPartition PARTITION = new TopicPartition(TOPIC, 0);
  private static final long WRITE_TIMEOUT_MS = 30000;

  private final DefaultAuthCache authCache;
  private final Map<String, Object> clientConfigs;
  private final CompletableFuture<Void> ready = new CompletableFuture<>();
  private final Thread reader = new Thread(this::read, "kafka-auth-store-reader");
  private volatile KafkaConsumer<String, String> consumer;
  private volatile boolean closed;
  private KafkaProducer<String, String> producer;
  /**
   * The next offset the reader will fetch, guarded by the instance monitor; awaitConsumed waits on
   * it.
   */
  private long consumedOffset;

  public KafkaAuthStore(RbacRoles rbacRoles, Map<String, Object> clientConfigs) {
    this.authCache = new DefaultAuthCache(rbacRoles);
    this.clientConfigs = clientConfigs;
    // health reports false until the first full replay, while the cache may still lack earlier
    // records.
    authCache.healthy(false);
    ready.thenRun(() -> authCache.healthy(true));
  }

  /** Starts reading the topic; the future completes once what was in it at start is read. */
  public CompletableFuture<Void> start() {
    reader.setDaemon(true);
    reader.start();
    return ready;
  }

  @Override
  public DefaultAuthCache authCache() {
    return authCache;
  }

  @Override
  public void putRoleBinding(RoleBinding binding) {
    Map<String, Object> value = Collections.singletonMap("resources", binding.resources());
    // The key carries principal, role and scope, so compaction keeps only the newest record for
    // each binding and removeRoleBinding's null value deletes it.
    write(key(binding.principal(), binding.role(), binding.scope()), toJson(value));
  }

  @Override
  public void removeRoleBinding(KafkaPrincipal principal, String role, Scope scope) {
    write(key(principal, role, scope), null);
  }

  @Override
  public void addAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    // applyAcl only checks whether a value is present, so an empty JSON object marks the rule as
    // present.
    write(aclKey(scope, pattern, rule), "{}");
  }

  @Override
  public void removeAclRule(Scope scope, ResourcePattern pattern, AclRule rule) {
    write(aclKey(scope, pattern, rule), null);
  }

  private static String aclKey(Scope scope, ResourcePattern pattern, AclRule rule) {
    // A LinkedHashMap fixes the field order, so the same rule always yields the same key string,
    // which compaction and deletions must match.
    Map<String, Object> acl = new LinkedHashMap<>();
    acl.put("scope", scope);
    acl.put("pattern", pattern);
    acl.put("rule", rule);
    return toJson(Collections.singletonMap("acl", acl));
  }

  @Override
  public void putGroups(KafkaPrincipal user, Set<KafkaPrincipal> groups) {
    Set<String> names = groups.stream().map(KafkaPrincipal::toString).collect(Collectors.toSet());
    // The key is the user alone, so each putGroups replaces that user's whole group set rather
    // than adding to it.
    write(toJson(Collections.singletonMap("user", user.toString())),
        toJson(Collections.singletonMap("groups", names)));
  }

  private static String key(KafkaPrincipal principal, String role, Scope scope) {
    Map<String, Object> key = new LinkedHashMap<>();
    key.put("principal", principal.toString());
    key.put("role", role);
    key.put("scope", scope);
    return toJson(key);
  }

  private void write(String key, String value) {
    try {
      long offset = producer().send(new ProducerRecord<>(TOPIC, 0, key, value))
          .get(WRITE_TIMEOUT_MS, TimeUnit.MILLISECONDS).offset();
      awaitConsumed(offset);
    } catch (ExecutionException e) {
      throw e.getCause() instanceof ApiException ? (ApiException) e.getCause()
          : new KafkaException("Role binding not written", e.getCause());
    } catch (InterruptedException | java.util.concurrent.TimeoutException e) {
      throw new TimeoutException("Role binding not written in time", e);
    }
  }

  private synchronized void awaitConsumed(long offset) throws InterruptedException {
    long deadline = System.currentTimeMillis() + WRITE_TIMEOUT_MS;
    // The position is the next offset to fetch, so a record has been applied once the position
    // exceeds its offset: a record at 41 releases the writer when the reader reports 42. The loop
    // rechecks after every wake-up, because notifyAll fires after every poll.
    while (consumedOffset <= offset) {
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0) {
        throw new TimeoutException("Role binding written but not read back in time");
      }
      // wait releases the monitor, which lets the reader enter its synchronized block and update
      // consumedOffset.
      wait(remaining);
    }
  }

  /**
   * The producer is created on the first write, so a store that only reads never opens one.
   * acks=all makes a send complete only after all in-sync replicas have the record.
   */
  private synchronized KafkaProducer<String, String> producer() {
    if (producer == null) {
      Map<String, Object> configs = new HashMap<>(clientConfigs);
      configs.put("acks", "all");
      producer = new KafkaProducer<>(configs, new StringSerializer(), new StringSerializer());
    }
    return producer;
  }

  private void read() {
    // Each pass builds a fresh admin client and consumer. Any failure other than a wakeup closes
    // them, waits 200 ms and replays the topic from the beginning into the existing cache, where
    // put and remove replace or delete by key and the ACL and group updates work on sets or
    // replace whole entries.
    while (!closed) {
      try (Admin admin = Admin.create(clientConfigs);
           KafkaConsumer<String, String> consumer =
               new KafkaConsumer<>(clientConfigs, new StringDeserializer(), new StringDeserializer())) {
        // Published so that close, running on another thread, can wake this consumer out of poll.
        this.consumer = consumer;
        createTopic(admin);
        consumer.assign(Collections.singleton(PARTITION));
        consumer.seekToBeginning(Collections.singleton(PARTITION));
        // The end offset at connection time; reaching it means every record present at start has
        // been applied.
        long end = consumer.endOffsets(Collections.singleton(PARTITION)).get(PARTITION);
        while (!closed) {
          consumer.poll(Duration.ofMillis(100)).forEach(this::apply);
          long position = consumer.position(PARTITION);
          // The position is published only after the poll's records are applied, so a woken writer
          // finds its change already in the cache.
          synchronized (this) {
            consumedOffset = position;
            notifyAll();
          }
          if (position >= end) {
            ready.complete(null);
          }
        }
      } catch (WakeupException e) {
        // closed
      } catch (Exception e) {
        if (!closed) {
          log.debug("Reading {} failed, retrying", TOPIC, e);
          sleep();
        }
      }
    }
  }

  private static void createTopic(Admin admin) throws InterruptedException, ExecutionException {
    // One partition with replication factor 1 and compaction, which keeps the latest value for
    // each key and lets null values delete keys.
    NewTopic topic = new NewTopic(TOPIC, 1, (short) 1)
        .configs(Collections.singletonMap("cleanup.policy", "compact"));
    try {
      admin.createTopics(Collections.singleton(topic)).all().get();
    } catch (ExecutionException e) {
      if (!(e.getCause() instanceof TopicExistsException)) {
        throw e;
      }
    }
  }

  private void apply(ConsumerRecord<String, String> record) {
    try {
      Map<String, Object> key = MAPPER.readValue(record.key(), new TypeReference<Map<String, Object>>() {});
      // The key's shape picks the record kind: a user key means groups, an acl key means an ACL
      // rule, and anything else is a role binding.
      if (key.containsKey("user")) {
        applyGroups(key, record.value());
        return;
      }
      if (key.containsKey("acl")) {
        applyAcl(key.get("acl"), record.value() != null);
        return;
      }
      KafkaPrincipal principal = SecurityUtils.parseKafkaPrincipal((String) key.get("principal"));
      String role = (String) key.get("role");
      Scope scope = MAPPER.convertValue(key.get("scope"), Scope.class);
      // A null value comes from removeRoleBinding.
      if (record.value() == null) {
        authCache.remove(principal, role, scope);
      } else {
        Map<String, List<ResourcePattern>> value = MAPPER.readValue(record.value(),
            new TypeReference<Map<String, List<ResourcePattern>>>() {});
        Collection<ResourcePattern> resources = value.get("resources");
        authCache.put(new RoleBinding(principal, role, scope, resources));
      }
    } catch (IOException | RuntimeException e) {
      // A bad record is logged and skipped, so one record cannot stop the replay or hold back
      // ready.
      log.error("Skipping unreadable record at offset {} of {}", record.offset(), TOPIC, e);
    }
  }

  @SuppressWarnings("unchecked")
  private void applyAcl(Object acl, boolean present) {
    Map<String, Object> fields = (Map<String, Object>) acl;
    Scope scope = MAPPER.convertValue(fields.get("scope"), Scope.class);
    ResourcePattern pattern = MAPPER.convertValue(fields.get("pattern"), ResourcePattern.class);
    AclRule rule = MAPPER.convertValue(fields.get("rule"), AclRule.class);
    if (present) {
      authCache.addAclRule(scope, pattern, rule);
    } else {
      authCache.removeAclRule(scope, pattern, rule);
    }
  }

  private void applyGroups(Map<String, Object> key, String value) throws IOException {
    Map<String, List<String>> groups = MAPPER.readValue(value, new TypeReference<Map<String, List<String>>>() {});
    authCache.putGroups(SecurityUtils.parseKafkaPrincipal((String) key.get("user")),
        groups.get("groups").stream().map(SecurityUtils::parseKafkaPrincipal).collect(Collectors.toSet()));
  }

  private static String toJson(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (IOException e) {
      throw new KafkaException("Cannot serialize " + value, e);
    }
  }

  private static void sleep() {
    try {
      Thread.sleep(200);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void close() {
    // Set before wakeup so that the reader's loops and its retry path see it and exit instead of
    // reconnecting.
    closed = true;
    KafkaConsumer<String, String> current = consumer;
    if (current != null) {
      try {
        current.wakeup();
      } catch (IllegalStateException e) {
        // already closed
      }
    }
    try {
      reader.join(10000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    synchronized (this) {
      if (producer != null) {
        producer.close(Duration.ofSeconds(5));
      }
    }
  }
}
