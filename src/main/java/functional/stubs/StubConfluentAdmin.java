package functional.stubs;

import static org.mockito.ArgumentMatchers.anyMap;
import static org.mockito.Mockito.doAnswer;

import org.apache.kafka.clients.admin.ConfluentAdmin;
import org.mockito.Mockito;

/** The stub host's admin client: a mock whose config changes go to the hosted application. */
public class StubConfluentAdmin {

  public static ConfluentAdmin newMock() {
    return Mockito.mock(ConfluentAdmin.class);
  }

  public static ConfluentAdmin newConfluentAdminStub(ConfluentAdmin mock,
                                                     IncrementalAlterConfigsLambda lambda) {
    doAnswer(invocation -> lambda.apply(invocation.getArgument(0)))
        .when(mock).incrementalAlterConfigs(anyMap());
    return mock;
  }
}
