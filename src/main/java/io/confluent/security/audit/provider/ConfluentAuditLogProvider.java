/*
 * Reads the router config's JSON in configure to pick the allowed and denied topics, excluded
 * principals, bootstrap servers and topics to create. It also gathers producer configs from the
 * exporter prefix. start makes the producer and a single-thread executor with a bounded queue. Its
 * first task creates the topics and waits for metadata, and each later task from logAuthorization
 * sends one prebuilt event, so events queue behind that startup task in order. close stops the
 * executor, waiting for queued events only once ready, then closes the producer. Each event is a
 * CloudEvent JSON envelope whose subject is a CRN built from the action.
 */
package io.confluent.security.audit.provider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.util.RawValue;

import io.confluent.rbacapi.utils.CrnPattern;
import io.confluent.security.authorizer.Action;
import io.confluent.security.authorizer.Scope;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit events of authorizations, as JSON CloudEvents to the Kafka topics of the router config,
 * which it creates where missing.
 */
public class ConfluentAuditLogProvider implements AutoCloseable {
  private static final Logger log = LoggerFactory.getLogger(ConfluentAuditLogProvider.class);

  private static final String ENABLE_CONFIG = "confluent.security.event.logger.enable";
  private static final String ROUTER_CONFIG = "confluent.security.event.router.config";
  private static final String EXPORTER_PREFIX = "confluent.security.event.logger.exporter.kafka.";
  private static final String DEFAULT_TOPIC = "confluent-audit-log-events";
  private static final String TOPIC_REPLICAS = "topic.replicas";
  private static final String EVENT_TYPE = "io.confluent.kafka.server/authorization";
  private static final Duration CLOSE_TIMEOUT = Duration.ofSeconds(5);
  private static final long RETRY_BACKOFF_MS = 1000;
  /**
   * This is the capacity of the executor's queue: tasks beyond it go to rejected and are lost.
   */
  private static final int MAX_PENDING_EVENTS = 10_000;
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Used only for the data object, with '=' escaped by DataEscapes; the envelope goes through
   * plain MAPPER.
   */
  private static final ObjectWriter DATA_WRITER = MAPPER.writer().with(new DataEscapes());

  private boolean enabled;
  private String allowedTopic = DEFAULT_TOPIC;
  private String deniedTopic = DEFAULT_TOPIC;
  private Set<String> excludedPrincipals = Set.of();
  private Map<String, Object> producerConfigs = Map.of();
  private JsonNode topics;
  private short topicReplicas;
  /**
   * These volatile fields are written by start, close or the worker thread, and read without the
   * lock by logAuthorization and the worker.
   */
  private volatile KafkaProducer<String, String> producer;
  private volatile ThreadPoolExecutor executor;
  private volatile boolean ready;
  private volatile boolean closed;

  public void configure(Map<String, ?> configs) {
    // A missing key becomes "null", which parses as false, so logging is off unless the value is
    // "true" in any case.
    enabled = Boolean.parseBoolean(String.valueOf(configs.get(ENABLE_CONFIG)));
    // When disabled, the router config is never read and start does nothing.
    if (!enabled) {
      return;
    }
    JsonNode router = parseRouterConfig(configs.get(ROUTER_CONFIG));
    // path() yields a missing node instead of null, so absent keys fall back to DEFAULT_TOPIC.
    allowedTopic = router.path("default_topics").path("allowed").asText(DEFAULT_TOPIC);
    deniedTopic = router.path("default_topics").path("denied").asText(DEFAULT_TOPIC);
    // Principals are matched by their string form; an absent array gives an empty set.
    excludedPrincipals = new HashSet<>(texts(router.path("excluded_principals")));
    List<String> bootstrapServers = texts(router.path("destinations").path("bootstrap_servers"));
    topics = router.path("destinations").path("topics");
    producerConfigs = producerConfigs(configs, bootstrapServers);
    // topic.replicas is removed so that neither the producer nor the admin client receives it; it
    // becomes the replication factor of created topics, default 1.
    Object replicas = producerConfigs.remove(TOPIC_REPLICAS);
    topicReplicas = replicas == null ? 1 : Short.parseShort(replicas.toString());
  }

  /** Makes the producer and, in the background, waits for the metadata of the allowed topic. */
  public synchronized void start() {
    // Only the first call after an enabled configure makes a producer, and none happens after
    // close.
    if (!enabled || closed || producer != null) {
      return;
    }
    producer = new KafkaProducer<>(producerConfigs, new StringSerializer(), new StringSerializer());
    // One thread runs tasks one at a time in queue order; it is a daemon, so it never holds the
    // JVM open.
    executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(MAX_PENDING_EVENTS), ConfluentAuditLogProvider::newThread,
        ConfluentAuditLogProvider::rejected);
    // Queued first, so every event waits behind it until the metadata is fetched or close stops
    // the loop.
    executor.execute(this::awaitTopicMetadata);
  }

  public boolean isEventLoggerReady() {
    return ready;
  }

  /** Queues the event of one authorization; never blocks on Kafka and never throws. */
  public void logAuthorization(String requestId, KafkaPrincipal principal, Action action,
                               boolean granted, String role, Scope roleScope) {
    // Reading the field once makes the null check and execute use the same executor.
    ThreadPoolExecutor executor = this.executor;
    // The principal is compared in KafkaPrincipal's string form, such as "User:alice".
    if (executor == null || closed || excludedPrincipals.contains(String.valueOf(principal))) {
      return;
    }
    try {
      // The event is built on the caller's thread, so its id and time belong to the authorization
      // rather than to the send.
      String topic = granted ? allowedTopic : deniedTopic;
      ObjectNode data = data(requestId, principal, action, granted, role, roleScope);
      String event = event(crn(action), topic, data);
      executor.execute(() -> send(topic, event));
    } catch (Exception e) {
      log.error("Could not log the authorization of {} for {}", principal, action, e);
    }
  }

  @Override
  public synchronized void close() {
    // Set first so the metadata loop and later logAuthorization calls stop.
    closed = true;
    ThreadPoolExecutor executor = this.executor;
    if (executor != null) {
      executor.shutdown();
      // If the topics never became ready, queued events are dropped at once. Otherwise they get up
      // to 5 seconds to drain. shutdownNow interrupts the worker, which also wakes a retry sleep.
      if (!ready || !awaitTermination(executor)) {
        int dropped = executor.shutdownNow().size();
        if (dropped > 0) {
          log.warn("Dropped {} pending audit events on close", dropped);
        }
      }
    }
    if (producer != null) {
      // Closed after the executor, so tasks that drained sent through an open producer; close
      // waits up to 5 seconds.
      producer.close(CLOSE_TIMEOUT);
    }
  }

  private static JsonNode parseRouterConfig(Object value) {
    if (value == null) {
      throw new ConfigException(ROUTER_CONFIG, null, "is required when audit logs are enabled");
    }
    try {
      return MAPPER.readTree(String.valueOf(value));
    } catch (JsonProcessingException e) {
      throw new ConfigException(ROUTER_CONFIG, value, "is not valid JSON: " + e.getOriginalMessage());
    }
  }

  private static List<String> texts(JsonNode array) {
    List<String> texts = new ArrayList<>();
    array.forEach(element -> texts.add(element.asText()));
    return texts;
  }

  /** The exporter's configs, unprefixed, laid over the bootstrap servers of the router config. */
  private static Map<String, Object> producerConfigs(Map<String, ?> configs, List<String> bootstrapServers) {
    Map<String, Object> producerConfigs = new HashMap<>();
    // An exporter-prefixed bootstrap.servers, put afterwards, overrides this value.
    if (!bootstrapServers.isEmpty()) {
      producerConfigs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, String.join(",", bootstrapServers));
    }
    configs.forEach((key, value) -> {
      if (key.startsWith(EXPORTER_PREFIX) && value != null) {
        // "confluent.security.event.logger.exporter.kafka.acks" becomes "acks".
        producerConfigs.put(key.substring(EXPORTER_PREFIX.length()), value);
      }
    });
    return producerConfigs;
  }

  private static Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, "confluent-audit-log-provider");
    thread.setDaemon(true);
    return thread;
  }

  private static void rejected(Runnable task, ThreadPoolExecutor executor) {
    // After shutdown, rejections are expected and go unlogged; before it, rejection means the
    // queue is full.
    if (!executor.isShutdown()) {
      log.warn("Dropped an audit event: {} events are already pending", MAX_PENDING_EVENTS);
    }
  }

  private void awaitTopicMetadata() {
    // Retries every second until the topics exist and the metadata is fetched, or until close.
    while (!closed) {
      try {
        createTopics();
        producer.partitionsFor(allowedTopic);
        ready = true;
        log.info("Audit log provider ready: metadata of topic {} fetched", allowedTopic);
        return;
      } catch (Exception e) {
        // A failure caused by close, such as an interrupt, ends the loop quietly.
        if (closed) {
          return;
        }
        log.warn("Metadata of audit log topic {} not available yet: {}", allowedTopic, e.toString());
        pause();
      }
    }
  }

  /** The router config's topics, with their retention, where they are missing. */
  private void createTopics() throws InterruptedException, ExecutionException {
    List<NewTopic> newTopics = new ArrayList<>();
    // Each topic gets one partition. With no topics configured, this iteration yields nothing and
    // the create call is empty.
    topics.fields().forEachRemaining(topic -> {
      NewTopic newTopic = new NewTopic(topic.getKey(), 1, topicReplicas);
      if (topic.getValue().has("retention_ms")) {
        // retention_ms is passed as text, so 86400000 becomes "86400000".
        newTopic.configs(Map.of("retention.ms", topic.getValue().get("retention_ms").asText()));
      }
      newTopics.add(newTopic);
    });
    // A new admin client is made on each attempt from the producer configs and closed by
    // try-with-resources.
    try (Admin admin = Admin.create(producerConfigs)) {
      for (KafkaFuture<Void> created : admin.createTopics(newTopics).values().values()) {
        try {
          created.get();
        } catch (ExecutionException e) {
          // An existing topic counts as success; any other failure propagates to the retry loop.
          if (!(e.getCause() instanceof TopicExistsException)) {
            throw e;
          }
        }
      }
    }
  }

  private static void pause() {
    try {
      Thread.sleep(RETRY_BACKOFF_MS);
    } catch (InterruptedException e) {
      // The interrupt flag is kept, and the retry loop then checks closed.
      Thread.currentThread().interrupt();
    }
  }

  private static boolean awaitTermination(ThreadPoolExecutor executor) {
    try {
      return executor.awaitTermination(CLOSE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private void send(String topic, String event) {
    try {
      // send is asynchronous: delivery failures reach the callback, while synchronous ones reach
      // the catch. Neither is retried.
      producer.send(new ProducerRecord<>(topic, event), (metadata, e) -> {
        if (e != null) {
          log.error("Could not send an audit event to topic {}", topic, e);
        }
      });
    } catch (Exception e) {
      log.error("Could not send an audit event to topic {}", topic, e);
    }
  }

  /** The CloudEvent envelope, with the data object embedded as written by the data writer. */
  private static String event(String subject, String route, ObjectNode data) throws JsonProcessingException {
    // Each event gets a new random id and the current time; route is the destination topic.
    ObjectNode event = MAPPER.createObjectNode()
        .put("id", UUID.randomUUID().toString())
        .put("specversion", "1.0")
        .put("source", CrnPattern.AUTHORITY)
        .put("type", EVENT_TYPE)
        .put("datacontenttype", "application/json")
        .put("subject", subject)
        .put("time", Instant.now().toString())
        .put("route", route);
    // Embedding the data as raw text keeps DATA_WRITER's '=' escaping; writing it through MAPPER
    // would apply only the standard escapes.
    event.putRawValue("data", new RawValue(DATA_WRITER.writeValueAsString(data)));
    return MAPPER.writeValueAsString(event);
  }

  private static ObjectNode data(String requestId, KafkaPrincipal principal, Action action,
                                 boolean granted, String role, Scope roleScope) {
    ObjectNode data = MAPPER.createObjectNode()
        .put("serviceName", CrnPattern.AUTHORITY)
        .put("methodName", "mds.Authorize")
        .put("resourceName", crn(action));
    // A null principal is written as "null" instead of failing.
    data.putObject("authenticationInfo").put("principal", String.valueOf(principal));
    data.set("authorizationInfo", authorizationInfo(action, granted, role, roleScope));
    ObjectNode requestMetadata = data.putObject("requestMetadata");
    // With no requestId, requestMetadata stays an empty object.
    if (requestId != null) {
      requestMetadata.put("requestId", requestId);
    }
    return data;
  }

  private static ObjectNode authorizationInfo(Action action, boolean granted, String role, Scope roleScope) {
    ObjectNode info = MAPPER.createObjectNode()
        .put("granted", granted)
        .put("operation", action.operation().name())
        .put("resourceType", action.resourceType().name())
        .put("resourceName", action.resourceName())
        .put("patternType", action.patternType().name());
    // With a role but a null roleScope, the outerScope array is left empty.
    if (role != null) {
      info.set("rbacAuthorization", rbacAuthorization(role, roleScope));
    }
    return info;
  }

  private static ObjectNode rbacAuthorization(String role, Scope roleScope) {
    ObjectNode rbac = MAPPER.createObjectNode().put("role", role);
    ArrayNode outerScope = rbac.putObject("scope").putArray("outerScope");
    if (roleScope != null) {
      // Only the scope's path is written, not its clusters.
      roleScope.path().forEach(outerScope::add);
    }
    return rbac;
  }

  /** The CRN of the resource: its scope's path, its Kafka cluster, then type=name. */
  private static String crn(Action action) {
    Scope scope = action.scope();
    List<String> elements = new ArrayList<>(scope.path());
    // Unlike CrnPattern.crn, the resource part is always appended, even for a cluster resource.
    String kafkaCluster = scope.clusters().get(Scope.KAFKA_CLUSTER_TYPE);
    if (kafkaCluster != null) {
      elements.add("kafka=" + kafkaCluster);
    }
    elements.add(action.resourceType().name().toLowerCase(Locale.ROOT) + "=" + action.resourceName());
    return CrnPattern.AUTHORITY + String.join("/", elements);
  }

  /** The standard JSON escapes, plus '=' written as its lower-case unicode escape. */
  private static final class DataEscapes extends CharacterEscapes {
    private static final SerializableString EQUALS_ESCAPE = new SerializedString("\\u003d");

    /**
     * The table belongs to this instance and is changed only in the constructor.
     */
    private final int[] asciiEscapes = standardAsciiEscapesForJSON();

    DataEscapes() {
      // ESCAPE_CUSTOM makes the generator ask getEscapeSequence for '='.
      asciiEscapes['='] = ESCAPE_CUSTOM;
    }

    @Override
    public int[] getEscapeCodesForAscii() {
      return asciiEscapes;
    }

    @Override
    public SerializableString getEscapeSequence(int ch) {
      // '=' is the only character marked custom, so null is returned only for characters that are
      // never looked up.
      return ch == '=' ? EQUALS_ESCAPE : null;
    }
  }
}
