/*
 * Base for parity test classes. Before each class it makes sure ParitySuite is running, then
 * builds two REST clients that act as the flow service admin against the suite's bound MDS port,
 * plus an LDAP client for the suite's LDAP port. Static helpers derive child scopes for test data.
 */
package parity.coop;

import io.confluent.rbacapi.entities.MdsScope;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestRetrofitFactory;
import io.confluent.rbacapi.retrofit.v2.V2RbacRestApi;
import io.confluent.rbacapi.retrofit.v2.V2RbacRetrofitFactory;
import io.confluent.rbacapi.services.FeatureConfigurationService;
import io.confluent.security.authorizer.Scope;
import io.confluent.testing.ldap.client.ExampleComLdapCrud;
import io.confluent.testing.ldap.client.LdapCrud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Optional;
import org.testng.annotations.Parameters;

import utils.MdsTestUtil;

public abstract class ParityTestBase {

  protected int actualMdsPort;
  protected LdapCrud ldapCrud;
  protected V2RbacRestApi suClient;
  protected V2CloudRbacRoleBindingRestApi suCloudClient;

  private FeatureConfigurationService featureConfigurationService;

  /**
   * The port parameters are accepted, but the ports used are the ones ParitySuite actually bound.
   * The method is final, so subclasses cannot override this setup.
   */
  @BeforeClass
  @Parameters({"mdsPort", "ldapPort"})
  public final void setupTestBase(@Optional(ParitySuite.DEFAULT_PARITY_MDS_PORT) String mdsPortStr,
                                  @Optional(ParitySuite.DEFAULT_PARITY_LDAP_PORT) String ldapPortStr) throws Exception {

    //The next line automatically runs the suite if it has not been started.
    ParitySuite.startIfNeeded();

    featureConfigurationService = ParitySuite.getFeatureConfigurationService();

    actualMdsPort = ParitySuite.getActualMdsPort();

    suClient = V2RbacRetrofitFactory.build(MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ParitySuite.U_FLOW_SERVICE_ADMIN);
    suCloudClient = V2CloudRbacRoleBindingRestRetrofitFactory.build(
        MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST, actualMdsPort, ParitySuite.U_FLOW_SERVICE_ADMIN);

    ldapCrud = new ExampleComLdapCrud(ParitySuite.getActualLdapPort());
  }


  /**
   * Copies the parent path and appends one element. For example, [organization=o1] plus
   * "environment=e1" gives [organization=o1, environment=e1]. The parent's clusters are not
   * carried over.
   */
  public static Scope childScope(Scope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);
    return new Scope(path, Collections.emptyMap());
  }

  /**
   * Keeps the parent path but replaces its clusters with a single kafka-cluster entry.
   */
  public static Scope childKafkaScope(Scope parent, String kafkaClusterId) {
    return new Scope(parent.path(), Collections.singletonMap("kafka-cluster", kafkaClusterId));
  }

  public static MdsScope childScope(MdsScope parent, String pathElement) {
    List<String> path = new ArrayList<>(parent.path());
    path.add(pathElement);
    return new MdsScope(new Scope(path, Collections.emptyMap()));
  }

  public FeatureConfigurationService getFeatureConfigurationService() {
    return featureConfigurationService;
  }
}
