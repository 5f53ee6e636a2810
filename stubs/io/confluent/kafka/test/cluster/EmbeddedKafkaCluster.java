// Stand-in for the vendor's embedded test cluster (not on Maven Central): a ZooKeeper (the store
// of ZooKeeper ACLs) and Kafka brokers of the stand-in kafka.server.KafkaServer in this process.
package io.confluent.kafka.test.cluster;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaServer;

import org.apache.kafka.common.utils.Utils;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class EmbeddedKafkaCluster {
  private final List<KafkaServer> brokers = new ArrayList<>();
  private final Map<String, String> scramUsers;
  private File zkDir;
  private ZooKeeperServer zookeeper;
  private NIOServerCnxnFactory zkFactory;

  public EmbeddedKafkaCluster() {
    this(Collections.emptyMap());
  }

  /** A cluster whose brokers know these SCRAM-SHA-256 users and passwords. */
  public EmbeddedKafkaCluster(Map<String, String> scramUsers) {
    this.scramUsers = scramUsers;
  }

  public void startQuorum() {
    try {
      zkDir = Files.createTempDirectory("zk-").toFile();
      zookeeper = new ZooKeeperServer(zkDir, zkDir, 500);
      zkFactory = new NIOServerCnxnFactory();
      zkFactory.configure(new InetSocketAddress("localhost", 0), 0);
      zkFactory.startup(zookeeper);
    } catch (Exception e) {
      throw new IllegalStateException("ZooKeeper did not start", e);
    }
  }

  public String zkConnect() {
    return "localhost:" + zkFactory.getLocalPort();
  }

  /** Starts the brokers; each is a single-node KRaft cluster of its own. */
  public void startBrokers(int count, Properties overrides) {
    Map<String, Object> configs = new HashMap<>();
    overrides.forEach((key, value) -> configs.put(key.toString(), value));
    try {
      for (int i = 0; i < count; i++) {
        brokers.add(KafkaServer.start(configs, scramUsers));
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Broker did not start", e);
    }
  }

  public List<KafkaServer> brokers() {
    return brokers;
  }

  public void shutdown() {
    brokers.forEach(KafkaServer::shutdown);
    brokers.clear();
    if (zkFactory != null) {
      zkFactory.shutdown();
      zookeeper.shutdown();
      try {
        Utils.delete(zkDir);
      } catch (IOException e) {
        // the temporary directory is left behind
      }
    }
  }
}
