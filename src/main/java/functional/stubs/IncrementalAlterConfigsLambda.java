/*
 * Collects the SET operations of every resource into one name-to-value map, has the hosted
 * reconfigurable validate and then apply it, and returns a mocked result whose all() future
 * carries the outcome. setReconfigurable has to be called before apply.
 */
package functional.stubs;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.AlterConfigsResult;
import org.apache.kafka.common.Reconfigurable;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.mockito.Mockito;

/**
 * What the stub host does with an incremental config change: what a broker would, reconfiguring
 * the reconfigurable it hosts with the configs set.
 */
public class IncrementalAlterConfigsLambda {
  private Reconfigurable reconfigurable;

  public void setReconfigurable(Reconfigurable reconfigurable) {
    this.reconfigurable = reconfigurable;
  }

  public AlterConfigsResult apply(Map<ConfigResource, Collection<AlterConfigOp>> configs) {
    Map<String, String> updates = new HashMap<>();
    // Operations of all resources go into one map, so a name set for two resources keeps the value
    // seen last. Operations other than SET, such as DELETE or APPEND, are dropped.
    configs.values().forEach(ops -> ops.stream()
        .filter(op -> op.opType() == AlterConfigOp.OpType.SET)
        .forEach(op -> updates.put(op.configEntry().name(), op.configEntry().value())));
    KafkaFutureImpl<Void> future = new KafkaFutureImpl<>();
    try {
      // Validation runs before reconfigure, so a rejected change never reaches reconfigure. Only
      // ConfigException becomes a failed future; other exceptions leave apply.
      reconfigurable.validateReconfiguration(updates);
      reconfigurable.reconfigure(updates);
      future.complete(null);
    } catch (ConfigException e) {
      future.completeExceptionally(e);
    }
    // Only all() is stubbed; the mock's other methods return Mockito defaults.
    AlterConfigsResult result = Mockito.mock(AlterConfigsResult.class);
    Mockito.when(result.all()).thenReturn(future);
    return result;
  }
}
