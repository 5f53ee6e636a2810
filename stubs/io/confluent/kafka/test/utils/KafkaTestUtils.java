// Stand-in for the vendor's Kafka test utilities (not on Maven Central): builders of Kafka
// clients for one listener, with SCRAM-SHA-256 credentials or none.
package io.confluent.kafka.test.utils;

import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

public class KafkaTestUtils {

  public static class ClientBuilder {
    private final String bootstrapServers;
    private final String user;
    private final String password;

    /** Clients of a SASL_PLAINTEXT listener, or of a PLAINTEXT one when user is null. */
    public ClientBuilder(String bootstrapServers, String user, String password) {
      this.bootstrapServers = bootstrapServers;
      this.user = user;
      this.password = password;
    }

    public AdminClient buildAdminClient() {
      return AdminClient.create(configs());
    }

    public KafkaConsumer<String, String> buildConsumer(String groupId) {
      Properties props = configs();
      props.put("group.id", groupId);
      props.put("auto.offset.reset", "earliest");
      return new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
    }

    private Properties configs() {
      Properties props = new Properties();
      props.put("bootstrap.servers", bootstrapServers);
      if (user != null) {
        props.put("security.protocol", "SASL_PLAINTEXT");
        props.put("sasl.mechanism", "SCRAM-SHA-256");
        props.put("sasl.jaas.config", "org.apache.kafka.common.security.scram.ScramLoginModule "
            + "required username=\"" + user + "\" password=\"" + password + "\";");
      }
      return props;
    }
  }
}
