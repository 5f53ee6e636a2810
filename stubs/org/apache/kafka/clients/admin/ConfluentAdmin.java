// Stand-in for the vendor's ConfluentAdmin (not on Maven Central): Kafka's Admin as the broker
// hands it to the Metadata Service. It adds nothing the project calls.
package org.apache.kafka.clients.admin;

public interface ConfluentAdmin extends Admin {
}
