// Stand-in for the vendor broker's HTTP server configuration (not on Maven Central): the
// listeners to serve on, the key store of https ones and how long start-up may take.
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
  public static final String SSL_KEYSTORE_LOCATION = "ssl.keystore.location";
  public static final String SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";
  public static final String SSL_KEYSTORE_TYPE = "ssl.keystore.type";
  public static final String SSL_KEY_PASSWORD = "ssl.key.password";

  private static final ConfigDef CONFIG = new ConfigDef()
      .define(LISTENERS, Type.LIST, "http://0.0.0.0:8090", Importance.HIGH, "URLs to listen on")
      .define(START_TIMEOUT_MS, Type.LONG, 60000L, Importance.LOW, "Start-up time limit")
      .define(SSL_KEYSTORE_LOCATION, Type.STRING, null, Importance.HIGH, "Key store of https listeners")
      .define(SSL_KEYSTORE_PASSWORD, Type.PASSWORD, null, Importance.HIGH, "Its password")
      .define(SSL_KEYSTORE_TYPE, Type.STRING, "JKS", Importance.LOW, "Its type")
      .define(SSL_KEY_PASSWORD, Type.PASSWORD, null, Importance.HIGH, "The key's password");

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
