// Stand-in for the vendor broker (not on Maven Central). It shadows the Scala ZooKeeper broker of
// kafka_2.13 on purpose: one real Apache Kafka broker in KRaft mode (combined broker and
// controller) in this process, plus the vendor's HTTP server that hosts the Metadata Service when
// confluent.http.server.listeners or confluent.metadata.server.listeners are set.
package kafka.server;

import io.confluent.http.server.KafkaHttpServerConfig;
import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.security.audit.provider.ConfluentAuditLogProvider;
import io.confluent.security.authorizer.ConfluentServerAuthorizer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Application;

import org.apache.kafka.clients.admin.ScramMechanism;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.UserScramCredentialRecord;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.security.scram.ScramCredential;
import org.apache.kafka.common.security.scram.internals.ScramFormatter;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.metadata.bootstrap.BootstrapDirectory;
import org.apache.kafka.metadata.bootstrap.BootstrapMetadata;
import org.apache.kafka.metadata.properties.MetaProperties;
import org.apache.kafka.metadata.properties.MetaPropertiesEnsemble;
import org.apache.kafka.metadata.properties.MetaPropertiesVersion;
import org.apache.kafka.raft.RaftConfig;
import org.apache.kafka.server.authorizer.Authorizer;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.fault.LoggingFaultHandler;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Tuple2;

public class KafkaServer {
  public static final String HTTP_LISTENERS = "confluent.http.server.listeners";
  public static final String METADATA_SERVER_LISTENERS = "confluent.metadata.server.listeners";
  private static final String METADATA_SERVER_SSL = "confluent.metadata.server.ssl.";

  private final File baseDir;
  private final ControllerServer controller;
  private final BrokerServer broker;
  private final KafkaHttpServerImpl httpServer;

  private KafkaServer(File baseDir, ControllerServer controller, BrokerServer broker,
                      KafkaHttpServerImpl httpServer) {
    this.baseDir = baseDir;
    this.controller = controller;
    this.broker = broker;
    this.httpServer = httpServer;
  }

  /** A single-node cluster's defaults; the given configs are laid over them. */
  public static Map<String, Object> defaultProps() {
    Map<String, Object> props = new HashMap<>();
    props.put("process.roles", "broker,controller");
    props.put("node.id", "1");
    props.put("controller.quorum.voters", "1@localhost:0");
    props.put("controller.listener.names", "CONTROLLER");
    props.put("listeners", "PLAINTEXT://localhost:0,CONTROLLER://localhost:0");
    props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
    props.put("inter.broker.listener.name", "PLAINTEXT");
    props.put("offsets.topic.replication.factor", "1");
    props.put("offsets.topic.num.partitions", "1");
    props.put("transaction.state.log.replication.factor", "1");
    props.put("transaction.state.log.min.isr", "1");
    props.put("group.initial.rebalance.delay.ms", "0");
    props.put("log.cleaner.dedupe.buffer.size", "2097152");
    return props;
  }

  /**
   * Formats fresh log dirs, writes the bootstrap metadata (with SCRAM-SHA-256 credentials for
   * the given users and passwords), then starts the controller, the broker and the HTTP server.
   */
  public static KafkaServer start(Map<String, Object> configs, Map<String, String> scramUsers)
      throws Exception {
    // Unlike Apache Kafka's KafkaServer, which runs on the log.dirs it is configured with, this
    // stub always formats new dirs under a fresh temp dir and overrides any log.dirs and
    // metadata.log.dir passed in.
    File baseDir = Files.createTempDirectory("kraft-").toFile();
    String logDir = new File(baseDir, "data").getAbsolutePath();
    String metaDir = new File(baseDir, "meta").getAbsolutePath();
    Map<String, Object> props = defaultProps();
    props.putAll(configs);
    props.put("log.dirs", logDir);
    props.put("metadata.log.dir", metaDir);
    KafkaConfig config = new KafkaConfig(props, false);
    format(config, logDir, metaDir, scramUsers);

    Tuple2<MetaPropertiesEnsemble, BootstrapMetadata> init =
        KafkaRaftServer.initializeLogDirs(config, LoggerFactory.getLogger(KafkaServer.class), "");
    CompletableFuture<Map<Integer, RaftConfig.AddressSpec>> voters = new CompletableFuture<>();
    FaultHandlerFactory faults = (name, fatal, action) -> new LoggingFaultHandler(name, action);
    SharedServer shared = new SharedServer(config, init._1(), Time.SYSTEM, new Metrics(), voters, faults);
    ControllerServer controller = new ControllerServer(shared, KafkaRaftServer.configSchema(), init._2());
    controller.socketServerFirstBoundPortFuture().whenComplete((port, e) -> {
      if (e != null) {
        voters.completeExceptionally(e);
      } else {
        voters.complete(Collections.singletonMap(config.nodeId(),
            new RaftConfig.InetAddressSpec(new InetSocketAddress("localhost", port))));
      }
    });
    BrokerServer broker = new BrokerServer(shared);
    KafkaHttpServerImpl httpServer = null;
    try {
      controller.startup();
      broker.startup();
      broker.lifecycleManager().initialUnfenceFuture().get(60, TimeUnit.SECONDS);
      httpServer = startHttpServer(props, broker.authorizer());
    } catch (Throwable t) {
      broker.shutdown();
      controller.shutdown();
      Utils.delete(baseDir);
      throw t;
    }
    return new KafkaServer(baseDir, controller, broker, httpServer);
  }

  private static void format(KafkaConfig config, String logDir, String metaDir,
                             Map<String, String> scramUsers) throws Exception {
    String clusterId = Uuid.randomUuid().toString();
    MetaPropertiesEnsemble.Copier copier = new MetaPropertiesEnsemble.Copier(MetaPropertiesEnsemble.EMPTY);
    for (String dir : new String[] {logDir, metaDir}) {
      Files.createDirectories(new File(dir).toPath());
      copier.setLogDirProps(dir, new MetaProperties.Builder().setVersion(MetaPropertiesVersion.V1)
          .setClusterId(clusterId).setNodeId(config.nodeId())
          .setDirectoryId(copier.generateValidDirectoryId()).build());
    }
    copier.setMetaLogDir(Optional.of(metaDir));
    copier.writeLogDirChanges();
    List<ApiMessageAndVersion> records = new ArrayList<>(
        BootstrapMetadata.fromVersion(MetadataVersion.latestProduction(), "format").records());
    for (Map.Entry<String, String> user : scramUsers.entrySet()) {
      records.add(scramRecord(user.getKey(), user.getValue()));
    }
    new BootstrapDirectory(metaDir, Optional.empty())
        .writeBinaryFile(BootstrapMetadata.fromRecords(records, "format"));
  }

  private static ApiMessageAndVersion scramRecord(String user, String password) throws Exception {
    ScramCredential credential = new ScramFormatter(
        org.apache.kafka.common.security.scram.internals.ScramMechanism.SCRAM_SHA_256)
        .generateCredential(password, 4096);
    return new ApiMessageAndVersion(new UserScramCredentialRecord().setName(user)
        .setMechanism(ScramMechanism.SCRAM_SHA_256.type())
        .setSalt(credential.salt()).setStoredKey(credential.storedKey())
        .setServerKey(credential.serverKey()).setIterations(credential.iterations()), (short) 0);
  }

  /** The HTTP server, metadata server listeners first, hosting what the authorizer serves. */
  private static KafkaHttpServerImpl startHttpServer(Map<String, Object> props,
                                                     Option<Authorizer> authorizer) throws Exception {
    String listeners = Stream.of(METADATA_SERVER_LISTENERS, HTTP_LISTENERS)
        .map(key -> String.valueOf(props.getOrDefault(key, "")).trim())
        .filter(value -> !value.isEmpty())
        .collect(Collectors.joining(","));
    if (listeners.isEmpty()) {
      return null;
    }
    List<Application> applications = new ArrayList<>();
    if (authorizer.isDefined() && authorizer.get() instanceof ConfluentServerAuthorizer) {
      ((ConfluentServerAuthorizer) authorizer.get()).metadataServer().ifPresent(applications::add);
    }
    Map<String, String> httpConfigs = new HashMap<>();
    props.forEach((key, value) -> httpConfigs.put(key, String.valueOf(value)));
    props.forEach((key, value) -> {
      if (key.startsWith(METADATA_SERVER_SSL)) {
        httpConfigs.put("ssl." + key.substring(METADATA_SERVER_SSL.length()), String.valueOf(value));
      }
    });
    httpConfigs.put(KafkaHttpServerConfig.LISTENERS, listeners);
    KafkaHttpServerImpl httpServer =
        new KafkaHttpServerImpl(applications, new KafkaHttpServerConfig(httpConfigs));
    httpServer.start();
    httpServer.awaitStarted();
    if (httpServer.getError() != null) {
      throw new IllegalStateException("HTTP server failed to start", httpServer.getError());
    }
    return httpServer;
  }

  public Option<Authorizer> authorizer() {
    return broker.authorizer();
  }

  public Option<KafkaHttpServerImpl> httpServer() {
    return Option.apply(httpServer);
  }

  /** The audit log of the authorizer, if it has one. */
  public ConfluentAuditLogProvider auditLogProvider() {
    Option<Authorizer> authorizer = authorizer();
    return authorizer.isDefined() && authorizer.get() instanceof ConfluentServerAuthorizer
        ? ((ConfluentServerAuthorizer) authorizer.get()).auditLogProvider() : null;
  }

  public int boundPort(ListenerName listenerName) {
    return broker.boundPort(listenerName);
  }

  public String clusterId() {
    return broker.clusterId();
  }

  /**
   * Unlike Apache Kafka's KafkaServer.shutdown, which leaves the log dirs on disk, this stub also
   * deletes its whole temp dir and ignores a failed delete.
   */
  public void shutdown() {
    if (httpServer != null) {
      httpServer.stop();
    }
    broker.shutdown();
    controller.shutdown();
    broker.awaitShutdown();
    try {
      Utils.delete(baseDir);
    } catch (Exception e) {
      // the temporary directory is left behind
    }
  }
}
