// Stand-in for the vendor's ConfluentAdmin (not on Maven Central): Kafka's Admin as the broker
// hands it to the Metadata Service. It adds nothing the project calls.
package org.apache.kafka.clients.admin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;

public interface ConfluentAdmin extends Admin {

  /** Kafka's admin client of the given configs, as a ConfluentAdmin. */
  static ConfluentAdmin create(Map<String, Object> configs) {
    Admin admin = Admin.create(configs);
    return (ConfluentAdmin) Proxy.newProxyInstance(ConfluentAdmin.class.getClassLoader(),
        new Class<?>[] {ConfluentAdmin.class}, (proxy, method, args) -> {
          try {
            return method.invoke(admin, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }
}
