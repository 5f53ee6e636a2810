// Stand-in for the vendor broker's HTTP server configuration (not on Maven Central): the
// listeners to serve on and how long start-up may take.
package io.confluent.http.server;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

public class KafkaHttpServerConfig extends AbstractConfig {
  public static final String LISTENERS = "listeners";
  public static final String START_TIMEOUT_MS = "confluent.http.server.start.timeout.ms";

  private static final ConfigDef CONFIG = new ConfigDef()
      .define(LISTENERS, Type.LIST, "http://0.0.0.0:8090", Importance.HIGH, "URLs to listen on")
      .define(START_TIMEOUT_MS, Type.LONG, 60000L, Importance.LOW, "Start-up time limit");

  public KafkaHttpServerConfig(Map<String, String> props) {
    super(CONFIG, props);
  }

  public List<String> listeners() {
    return getList(LISTENERS);
  }

  public long startTimeoutMs() {
    return getLong(START_TIMEOUT_MS);
  }
}
