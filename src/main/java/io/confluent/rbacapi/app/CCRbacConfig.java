package io.confluent.rbacapi.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

/**
 * The cloud RBAC service's configuration: the Metadata Service's keys (listeners, authentication,
 * user store, tokens, ldap.*), its PostgreSQL store (confluent.metadata.server.db.*) and its audit
 * log (confluent.security.event.*).
 */
public class CCRbacConfig extends AbstractConfig {

  public CCRbacConfig(Properties props) {
    super(new ConfigDef(), props, false);
  }

  /** The properties file, each key overridden by an environment variable such as USER_STORE. */
  public static CCRbacConfig loadFromFileAndEnvironment(String propertiesFilePath) {
    Properties props = new Properties();
    try (InputStream in = Files.newInputStream(Paths.get(propertiesFilePath))) {
      props.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read " + propertiesFilePath, e);
    }
    for (String key : props.stringPropertyNames()) {
      String value = System.getenv(key.toUpperCase(Locale.ROOT).replaceAll("[.-]", "_"));
      if (value != null) {
        props.setProperty(key, value);
      }
    }
    return new CCRbacConfig(props);
  }

  /** Every setting as text. */
  public Map<String, String> configs() {
    Map<String, String> configs = new HashMap<>();
    originals().forEach((key, value) -> configs.put(key, String.valueOf(value)));
    return configs;
  }
}
