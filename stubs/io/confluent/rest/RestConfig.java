// Stand-in for Confluent rest-utils' RestConfig (not on Maven Central): the REST application
// configuration that the error mappers are built with. Only the members the project calls.
package io.confluent.rest;

import java.util.Collections;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;

public class RestConfig extends AbstractConfig {

  public RestConfig(ConfigDef definition) {
    super(definition, Collections.emptyMap());
  }

  public static ConfigDef baseConfigDef() {
    return new ConfigDef();
  }
}
