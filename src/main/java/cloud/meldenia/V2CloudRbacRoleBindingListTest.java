package cloud.meldenia;

import io.confluent.rbacapi.entities.V2ListRoleBindingResponse;
import io.confluent.rbacapi.entities.V2RoleBinding;
import io.confluent.rbacapi.entities.V2SingleRoleBindingResponse;
import io.confluent.rbacapi.retrofit.v2.V2CloudRbacRoleBindingRestApi;
import io.confluent.testing.TestIndependenceUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import retrofit2.Response;

import utils.RoleCrudUtil;

@Test
public class V2CloudRbacRoleBindingListTest extends V2CloudRbacRoleBindingTestBase {
  /**
   * Shared by every row that expects no results. Collections.EMPTY_LIST is immutable, so nothing
   * can be added to it.
   */
  private List<V2RoleBinding> noBindings = Collections.EMPTY_LIST;

  /**
   * Rows have six columns: calling principal, scope, exact-query code, exact-query bindings,
   * inclusive-query code and inclusive-query bindings. A principal sees a binding only if one of
   * its grants reaches that binding's scope. For example, C_C_ADMIN is refused at envCrn, yet sees
   * org1RolebindingsCCAndBelow once the query reaches down into its cluster. Env 2 principals get
   * 403 on both calls everywhere in env 1, and env 1 principals get the same in env 2.
   */
  @DataProvider
  public Object[][] nonResourceRoleBindingsAtScope() {
    // Only bindings granted exactly at env 1. Org-level and cluster-level grants stay out even for
    // callers that can see them, because the exact query neither climbs nor descends.
    List<V2RoleBinding> expectedEnv1Bindings = Arrays.asList(
        envAdminEnvAdminRb,
        envAdminMetricsViewerRb,
        multiAdminEnvAdminRb,
        redundantAdminEnvAdminRb);

    List<V2RoleBinding> expectedEnv2Bindings = Arrays.asList(
        env2AdminEnvAdminRb);

    // The same rule at cluster 1: four bindings at the cluster scope itself, none from the org or
    // the env.
    List<V2RoleBinding> expectedEnv1Cluster1Bindings = Arrays.asList(
        ccAdminCCAdminRb,
        ccAdminMetricsViewerRb,
        multiAdminCCAdminRb,
        redundantAdminCCAdminRb);

    //  Test doesn't use resources
    return new Object[][]{
        // PrincipalName / Scope / Expected list         / Expected list inclusive
        // Org Level Information
        {ORG_ADMIN, orgCrn, 200, expectedOrgBindings, 200, org1Rolebindings},
        {REDUNDANT_ADMIN, orgCrn, 200, expectedOrgBindings, 200, org1Rolebindings},
        //   - Org roles only valid for org
        {ENV_ADMIN, orgCrn, 403, noBindings, 200, org1RolebindingsEnvAndBelow},
        {ENV_2_ADMIN, orgCrn, 403, noBindings, 200, org1RolebindingsEnv2AndBelow},
        {C_C_ADMIN, orgCrn, 403, noBindings, 200, org1RolebindingsCCAndBelow},
        //   - Roles, if valid for org, is returned at all levels below
        {MULTI_ADMIN, orgCrn, 403, noBindings, 200, org1RolebindingsEnvAndBelow},
        //   - insufficient access results in no roles present
        {CLUSTER_OWNER, orgCrn, 403, noBindings, 200,clusterBinding},
        {TOPIC_OWNER, orgCrn, 403, noBindings, 200,topicBindings},
        {TOPIC_WILDCARD_OWNER, orgCrn, 403, noBindings, 200,topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, orgCrn, 403, noBindings, 200,topicPrefixBindings},
        {GROUP_OWNER, orgCrn, 403, noBindings, 200,groupBindings},
        {GROUP_WILDCARD_OWNER, orgCrn, 403, noBindings, 200,groupWildcardBindings},
        {GROUP_PREFIX_OWNER, orgCrn, 403, noBindings, 200,groupPrefixBindings},
        {DEVELOPER, orgCrn, 403, noBindings, 200,developerBindings},
        {CLUSTER_3_TOPIC_OWNER, orgCrn, 403, noBindings, 200,cluster3TopicBinding},

        // Env 1 Level Information
        //   - Parent/ancestor roles valid for env
        {ORG_ADMIN, envCrn, 200, expectedEnv1Bindings, 200, org1RolebindingsEnvAndBelow},
        {ENV_ADMIN, envCrn, 200, expectedEnv1Bindings, 200, org1RolebindingsEnvAndBelow},
        {MULTI_ADMIN, envCrn, 200, expectedEnv1Bindings, 200, org1RolebindingsEnvAndBelow},
        {REDUNDANT_ADMIN, envCrn, 200, expectedEnv1Bindings, 200, org1RolebindingsEnvAndBelow},
        //   - not valid binding for scope
        {ENV_2_ADMIN, envCrn, 403, noBindings, 403, noBindings},
        {C_C_ADMIN, envCrn, 403, noBindings, 200, org1RolebindingsCCAndBelow},
        //   - insufficient access for principal results in no bindings
        {CLUSTER_OWNER, envCrn, 403, noBindings, 200,clusterBinding},
        {TOPIC_OWNER, envCrn, 403, noBindings, 200,topicBindings},
        {TOPIC_WILDCARD_OWNER, envCrn, 403, noBindings,200,topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, envCrn, 403, noBindings,200,topicPrefixBindings},
        {GROUP_OWNER, envCrn, 403, noBindings,200,groupBindings},
        {GROUP_WILDCARD_OWNER, envCrn, 403, noBindings,200,groupWildcardBindings},
        {GROUP_PREFIX_OWNER, envCrn, 403, noBindings,200,groupPrefixBindings},
        {DEVELOPER, envCrn, 403, noBindings,200,developerBindings},
        {CLUSTER_3_TOPIC_OWNER, envCrn, 403, noBindings,200,cluster3TopicBinding},

        // Env 2 Level Information
        //   - Parent/ancestor roles valid for env
        {ORG_ADMIN, env2Crn, 200, expectedEnv2Bindings, 200, org1RolebindingsEnv2AndBelow},
        {ENV_2_ADMIN, env2Crn, 200, expectedEnv2Bindings, 200, org1RolebindingsEnv2AndBelow},
        // insufficient access for any env 1 principal
        {ENV_ADMIN, env2Crn, 403, noBindings, 403, noBindings},
        {MULTI_ADMIN, env2Crn, 403, noBindings, 403, noBindings},
        {C_C_ADMIN, env2Crn, 403, noBindings, 403, noBindings},
        {CLUSTER_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {TOPIC_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {GROUP_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, env2Crn, 403, noBindings,403,noBindings},
        {DEVELOPER, env2Crn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, env2Crn, 403, noBindings,403,noBindings},

        // Env 1 Cluster 1 Level Information
        //   - Ancestor roles if those apply to Env 1 Cluster 1
        {ORG_ADMIN, clusterCrn, 200, expectedEnv1Cluster1Bindings, 200, org1RolebindingsCCAndBelow},
        {ENV_ADMIN, clusterCrn, 200, expectedEnv1Cluster1Bindings,200, org1RolebindingsCCAndBelow},
        {C_C_ADMIN, clusterCrn, 200, expectedEnv1Cluster1Bindings, 200, org1RolebindingsCCAndBelow},
        {MULTI_ADMIN, clusterCrn, 200, expectedEnv1Cluster1Bindings, 200, org1RolebindingsCCAndBelow},
        {REDUNDANT_ADMIN, clusterCrn, 200, expectedEnv1Cluster1Bindings, 200, org1RolebindingsCCAndBelow},
        //  - Insufficient access for Env 2 ancestors
        {ENV_2_ADMIN, clusterCrn, 403, noBindings,403,noBindings},
        //  - Role binding at resource is invalid
        {CLUSTER_OWNER, clusterCrn, 403, noBindings,200,clusterBinding},
        {TOPIC_OWNER, clusterCrn, 403, noBindings,200,topicBindings},
        {TOPIC_WILDCARD_OWNER, clusterCrn, 403, noBindings,200,topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, clusterCrn, 403, noBindings,200,topicPrefixBindings},
        {GROUP_OWNER, clusterCrn, 403, noBindings,200,groupBindings},
        {GROUP_WILDCARD_OWNER, clusterCrn, 403, noBindings,200,groupWildcardBindings},
        {GROUP_PREFIX_OWNER, clusterCrn, 403, noBindings,200,groupPrefixBindings},
        {DEVELOPER, clusterCrn, 403, noBindings,200,developerBindings},
        {CLUSTER_3_TOPIC_OWNER, clusterCrn, 403, noBindings,403,noBindings},

        // Env 1 Level Information - Cluster 2 out of scope
        //   - Ancestor roles if those apply to Env 1
        {ORG_ADMIN, envCluster2Crn, 200, noBindings, 200, noBindings},
        {ENV_ADMIN, envCluster2Crn, 200, noBindings, 200, noBindings},
        {MULTI_ADMIN, envCluster2Crn, 200, noBindings, 200, noBindings},
        //   - Insufficient permissions for other persona accounts
        {ENV_2_ADMIN, envCluster2Crn, 403, noBindings,403,noBindings},
        {C_C_ADMIN, envCluster2Crn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {TOPIC_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {GROUP_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
        {DEVELOPER, envCluster2Crn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, envCluster2Crn, 403, noBindings,403,noBindings},
    };
  }

  /**
   * Validates listed role bindings with different principals and at different scopes
   *
   * @param principal   - principal making the call
   * @param crn         - scope of the list
   * @param expectedCode - expected http response code for exact scoped queries
   * @param expectedListBindings       - expected http response for exact scoped query
   * @param expectedCodeInclusive       - expected http response code when using the wildcard scope
   * @param expectedBindingsInclusive  - expected http response for wildcard scoped query
   * @throws Exception
   */
  @Test(dataProvider = "nonResourceRoleBindingsAtScope")
  public void testNonResourceRoleBindingsAtScope(String principal, String crn,
                                                    Integer expectedCode,
                                                    List<V2RoleBinding> expectedListBindings,
                                                    Integer expectedCodeInclusive,
                                                    List<V2RoleBinding> expectedBindingsInclusive)
      throws Exception {

    // Each principal has its own client, so the server sees that principal as the caller.
    V2CloudRbacRoleBindingRestApi
        selfRbacRestApi =
        retrofitClients.get(principal);
    // The first two arguments are the principal and role-name filters. Null leaves them unset, so
    // only the scope restricts the result.
    Response<V2ListRoleBindingResponse>
        response = selfRbacRestApi.listRoleBindings(null, null, crn, 0, null).execute();
    checkListResponse(response, expectedCode, expectedListBindings, "iam/v2");

    response = selfRbacRestApi.listRoleBindings(null, null, (crn + "/*"), 0, null).execute();
    checkListResponse(response, expectedCodeInclusive, expectedBindingsInclusive, "iam/v2");
  }


  /**
   * Covers resource-level scopes below the kafka cluster. Wildcard and prefix patterns are queried
   * as scopes of their own, and a caller gets back only the bindings its own grants reach there.
   * For example, at topicWildcardCrn TOPIC_PREFIX_OWNER sees topicPrefixBindings and TOPIC_OWNER
   * sees topicBindings.
   */
  @DataProvider
  public Object[][] resourceRoleBindingsAtScope() {
    // Everything under kafka cluster 1: fourteen bindings across cluster, topic, group and
    // developer grants. The cluster 3 topic binding is left out because it sits under a different
    // cluster.
    List<V2RoleBinding> expectedKafkaAndBelowBindings = Arrays.asList(
        clusterOwnerResourceOwnerRb,
        topicOwnerResourceOwnerRb,
        topicWildcardOwnerResourceOwnerRb,
        topicPrefixOwnerResourceOwnerRb,
        topicOwner2ResourceOwnerRb,
        topicOwner2ResourceOwnerOtherTopicRb,
        topicOwner2TopicPrefixRb,
        topicOwner2OtherTopicPrefixRb,
        groupOwnerResourceOwnerRb,
        groupWildcardOwnerResourceOwnerRb,
        groupPrefixOwnerResourceOwnerRb,
        developerDeveloperReadRb,
        developerDeveloperWriteRb,
        developerDeveloperManageRb);

    // Same six columns as nonResourceRoleBindingsAtScope. At kafkaCrn the exact list holds only
    // the cluster owner's binding. Group owners are refused at every topic scope, and topic owners
    // and the developer at every group scope.
    return new Object[][]{
        // PrincipalName / Scope / Expected List / Expected List Inclusive
        // Cluster 1 Level Information - Cluster Crn
        //   - Role bindings valid at this level and above
        {ORG_ADMIN, kafkaCrn, 200, clusterBinding, 200, expectedKafkaAndBelowBindings},
        {REDUNDANT_ADMIN, kafkaCrn, 200, clusterBinding, 200,expectedKafkaAndBelowBindings},
        {ENV_ADMIN, kafkaCrn, 200, clusterBinding, 200, expectedKafkaAndBelowBindings},
        {C_C_ADMIN, kafkaCrn, 200, clusterBinding, 200, expectedKafkaAndBelowBindings},
        {MULTI_ADMIN, kafkaCrn, 200, clusterBinding, 200, expectedKafkaAndBelowBindings},
        //   - at current level, the cluster owner has sufficient access
        {CLUSTER_OWNER, kafkaCrn, 200, clusterBinding, 200,clusterBinding},
        //   - Env 2 sees no bindings
        {ENV_2_ADMIN, kafkaCrn, 403, noBindings, 403,noBindings},
        //   - Limited access for lower level binding
        {TOPIC_OWNER, kafkaCrn, 403, noBindings, 200,topicBindings},
        {TOPIC_WILDCARD_OWNER, kafkaCrn, 403, noBindings,200,topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, kafkaCrn, 403, noBindings,200,topicPrefixBindings},
        {GROUP_OWNER, kafkaCrn, 403, noBindings,200,groupBindings},
        {GROUP_WILDCARD_OWNER, kafkaCrn, 403, noBindings,200,groupWildcardBindings},
        {GROUP_PREFIX_OWNER, kafkaCrn, 403, noBindings,200,groupPrefixBindings},
        {DEVELOPER, kafkaCrn, 403, noBindings,200,developerBindings},
        {CLUSTER_3_TOPIC_OWNER, kafkaCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Topic Level data
        //   - admins have access to data
        {ORG_ADMIN, topicCrn, 200, topicBindings, 200,topicBindings},
        {REDUNDANT_ADMIN, topicCrn, 200, topicBindings, 200,topicBindings},
        {ENV_ADMIN, topicCrn, 200, topicBindings, 200,topicBindings},
        {C_C_ADMIN, topicCrn, 200, topicBindings, 200,topicBindings},
        {MULTI_ADMIN, topicCrn, 200, topicBindings, 200,topicBindings},
        //   - owner has access to data
        {TOPIC_OWNER, topicCrn, 200, topicBindings, 200,topicBindings},
        //  - parent has access to data
        {TOPIC_WILDCARD_OWNER, topicCrn, 200, topicBindings, 200,topicBindings},
        //  - owner's child and any ancestor's children have access
        {TOPIC_PREFIX_OWNER, topicCrn, 200, topicBindings,200,topicBindings},
        {DEVELOPER, topicCrn, 200, developerBindings,200,developerBindings},
        //  - group-scoped role bindings are invalid at the topic level
        {GROUP_OWNER, topicCrn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, topicCrn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, topicCrn, 403, noBindings,403,noBindings},
        //  - out of scope accounts are unauthorized
        {ENV_2_ADMIN, topicCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, topicCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Topic Wildcard Level data
        //  - Successfully resolves for multiple parents
        {ORG_ADMIN, topicWildcardCrn, 200, topicWildcardBindings, 200,topicWildcardBindings},
        {REDUNDANT_ADMIN, topicWildcardCrn, 200, topicWildcardBindings,200,topicWildcardBindings},
        {ENV_ADMIN, topicWildcardCrn, 200, topicWildcardBindings,200,topicWildcardBindings},
        {C_C_ADMIN, topicWildcardCrn, 200, topicWildcardBindings,200,topicWildcardBindings},
        {MULTI_ADMIN, topicWildcardCrn, 200, topicWildcardBindings,200,topicWildcardBindings},
        {TOPIC_WILDCARD_OWNER, topicWildcardCrn, 200, topicWildcardBindings,200,topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, topicWildcardCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        //  - Successful for owning topic's parent only
        {TOPIC_OWNER, topicWildcardCrn, 200, topicBindings,200,topicBindings},
        {DEVELOPER, topicWildcardCrn, 200, developerBindings,200,developerBindings},
        //  - Group and out of scope roles return error
        {GROUP_OWNER, topicWildcardCrn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, topicWildcardCrn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, topicWildcardCrn, 403, noBindings,403,noBindings},
        {ENV_2_ADMIN, topicWildcardCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, topicWildcardCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicWildcardCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Topic Prefix Level data
        //  - Successfully resolves for multiple parents
        {ORG_ADMIN, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {REDUNDANT_ADMIN, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {ENV_ADMIN, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {C_C_ADMIN, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {MULTI_ADMIN, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {TOPIC_WILDCARD_OWNER, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        {TOPIC_PREFIX_OWNER, topicPrefixCrn, 200, topicPrefixBindings,200,topicPrefixBindings},
        //  - Successful for owning topic's parent only
        {TOPIC_OWNER, topicPrefixCrn, 200, topicBindings,200,topicBindings},
        {DEVELOPER, topicPrefixCrn, 200, developerBindings,200,developerBindings},
        //  - Group and out of scope roles return error
        {GROUP_OWNER, topicPrefixCrn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, topicPrefixCrn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, topicPrefixCrn, 403, noBindings,403,noBindings},
        {ENV_2_ADMIN, topicPrefixCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, topicPrefixCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, topicPrefixCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Group Level Data
        //  - Successful for ancestors
        {ORG_ADMIN, groupCrn, 200, groupBindings,200,groupBindings},
        {REDUNDANT_ADMIN, groupCrn, 200, groupBindings,200,groupBindings},
        {ENV_ADMIN, groupCrn, 200, groupBindings,200,groupBindings},
        {C_C_ADMIN, groupCrn, 200, groupBindings,200,groupBindings},
        {MULTI_ADMIN, groupCrn, 200, groupBindings,200,groupBindings},
        {GROUP_OWNER, groupCrn, 200, groupBindings,200,groupBindings},
        {GROUP_WILDCARD_OWNER, groupCrn, 200, groupBindings,200,groupBindings},
        {GROUP_PREFIX_OWNER, groupCrn, 200, groupBindings,200,groupBindings},
        //  - No successful topic roles
        {TOPIC_OWNER, groupCrn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, groupCrn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, groupCrn, 403, noBindings,403,noBindings},
        {DEVELOPER, groupCrn, 403, noBindings,403,noBindings},
        //  - out of scope roles have insufficient privileges
        {ENV_2_ADMIN, groupCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, groupCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Group Wildcard Level Data
        //  - Successful for ancestors and multiple parents
        {ORG_ADMIN, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        {REDUNDANT_ADMIN, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        {ENV_ADMIN, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        {C_C_ADMIN, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        {MULTI_ADMIN, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        {GROUP_WILDCARD_OWNER, groupWildcardCrn, 200, groupWildcardBindings,200,groupWildcardBindings},
        //  - Group prefix owner does not have a wildcard grant
        {GROUP_PREFIX_OWNER, groupWildcardCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        //  - Group ownership does not directly apply to crn
        {GROUP_OWNER, groupWildcardCrn, 200, groupBindings,200,groupBindings},
        //  - No successful topic roles
        {TOPIC_OWNER, groupWildcardCrn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, groupWildcardCrn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, groupWildcardCrn, 403, noBindings,403,noBindings},
        {DEVELOPER, groupWildcardCrn, 403, noBindings,403,noBindings},
        //  - out of scope roles have insufficient privileges
        {ENV_2_ADMIN, groupWildcardCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, groupWildcardCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupWildcardCrn, 403, noBindings,403,noBindings},

        // Cluster 1 Group Prefix Level Data
        //  - Successful for ancestors and multiple parents
        {ORG_ADMIN, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {REDUNDANT_ADMIN, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {ENV_ADMIN, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {C_C_ADMIN, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {MULTI_ADMIN, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {GROUP_WILDCARD_OWNER, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        {GROUP_PREFIX_OWNER, groupPrefixCrn, 200, groupPrefixBindings,200,groupPrefixBindings},
        //  - Group direct ownership does not apply for prefix
        {GROUP_OWNER, groupPrefixCrn, 200, groupBindings,200,groupBindings},
        //  - No successful topic roles
        {TOPIC_OWNER, groupPrefixCrn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, groupPrefixCrn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, groupPrefixCrn, 403, noBindings,403,noBindings},
        {DEVELOPER, groupPrefixCrn, 403, noBindings,403,noBindings},
        //  - out of scope roles have insufficient privileges
        {ENV_2_ADMIN, groupPrefixCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, groupPrefixCrn, 403, noBindings,403,noBindings},
        {CLUSTER_3_TOPIC_OWNER, groupPrefixCrn, 403, noBindings,403,noBindings},

        // Env 1 Cluster 3 Topic Level Data
        //  - We can see resource level ownership for accounts granting access to the env level
        {ORG_ADMIN, envCluster3TopicCrn, 200, cluster3TopicBinding,200,cluster3TopicBinding},
        {REDUNDANT_ADMIN, envCluster3TopicCrn, 200, cluster3TopicBinding,200,cluster3TopicBinding},
        {ENV_ADMIN, envCluster3TopicCrn, 200, cluster3TopicBinding,200,cluster3TopicBinding},
        {CLUSTER_3_TOPIC_OWNER, envCluster3TopicCrn, 200, cluster3TopicBinding,200,cluster3TopicBinding},
        {MULTI_ADMIN, envCluster3TopicCrn, 200, cluster3TopicBinding,200,cluster3TopicBinding},
        //  - We can't see resource level ownership for other clusters
        {C_C_ADMIN, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {TOPIC_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {TOPIC_WILDCARD_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {TOPIC_PREFIX_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {GROUP_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {GROUP_WILDCARD_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {GROUP_PREFIX_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {DEVELOPER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        //  - Other envs have insufficient privs
        {ENV_2_ADMIN, envCluster3TopicCrn, 403, noBindings,403,noBindings},
        {CLUSTER_OWNER, envCluster3TopicCrn, 403, noBindings,403,noBindings},
    };
  }

  /**
   * Validates listed resource role bindings with different principals and at different scopes
   *
   * @param principal   - principal making the call
   * @param crn         - scope of the list
   * @param expectedCode - expected http response code for exact scoped queries
   * @param bindings       - expected http response for exact scope query
   * @param expectedInclusiveCode   - expected http response code for wildcard scoped queries
   * @param bindingsInclusive  - expected http response for wildcard scope query
   * @throws Exception
   */
  @Test(dataProvider = "resourceRoleBindingsAtScope")
  public void testResourceRoleBindingsAtScope(String principal, String crn,
                                                 Integer expectedCode,
                                                 List<V2RoleBinding> bindings,
                                                 Integer expectedInclusiveCode,
                                                 List<V2RoleBinding> bindingsInclusive) throws Exception {

    V2CloudRbacRoleBindingRestApi
        selfRbacRestApi =
        retrofitClients.get(principal);
    Response<V2ListRoleBindingResponse>
        response = selfRbacRestApi.listRoleBindings(null, null, crn, 0, null).execute();
    checkListResponse(response, expectedCode, bindings, "iam/v2");

    response = selfRbacRestApi.listRoleBindings(null, null, (crn + "/*"), 0, null).execute();
    checkListResponse(response, expectedInclusiveCode, bindingsInclusive, "iam/v2");
  }

  /**
   * Maps each principal to the org 1 bindings it may fetch by id. The lists match the inclusive
   * column of the orgCrn rows in nonResourceRoleBindingsAtScope, for example ENV_ADMIN with
   * org1RolebindingsEnvAndBelow. A change in visibility has to be made in both places.
   */
  @DataProvider
  public Object[][] getRoleBindings() {

    return new Object[][]{
        {ORG_ADMIN, org1Rolebindings},
        {REDUNDANT_ADMIN,org1Rolebindings},
        {ENV_ADMIN, org1RolebindingsEnvAndBelow},
        {MULTI_ADMIN, org1RolebindingsEnvAndBelow},
        {ENV_2_ADMIN, org1RolebindingsEnv2AndBelow},
        {C_C_ADMIN, org1RolebindingsCCAndBelow},
        {CLUSTER_OWNER, clusterBinding},
        {TOPIC_OWNER, topicBindings},
        {TOPIC_WILDCARD_OWNER, topicWildcardBindings},
        {TOPIC_PREFIX_OWNER, topicPrefixBindings},
        {GROUP_OWNER, groupBindings},
        {GROUP_WILDCARD_OWNER, groupWildcardBindings},
        {GROUP_PREFIX_OWNER, groupPrefixBindings},
        {CLUSTER_3_TOPIC_OWNER, cluster3TopicBinding},
        {DEVELOPER, developerBindings}
    };
  }

  /**
   * Tests a role binding by ID lookup for multiple principals.
   *
   * The binding should be visible by the scope it was granted to. Withholding read privileges
   * would result in a forbidden failure.
   *
   * @param principal - calling principal making the role binding ID call
   * @param expectedListBindings - expected bindings will respond with the expected binding at the given
   *                            scope, otherwise will fail with a forbidden access error.
   * @throws Exception
   */
  @Test(dataProvider = "getRoleBindings")
  public void testGetRoleBindings(String principal, List<V2RoleBinding> expectedListBindings) throws Exception {
    V2CloudRbacRoleBindingRestApi
        selfRbacRestApi =
        retrofitClients.get(principal);

    // Every org 1 binding is requested by id, not just the expected ones, so each row also proves
    // that everything outside its list is forbidden. A binding in the expected list that is not in
    // org1Rolebindings is never checked.
    for (V2RoleBinding roleBinding: org1Rolebindings) {
      Response<V2SingleRoleBindingResponse>
          response = selfRbacRestApi.getRoleBinding(roleBinding.getId()).execute();
      // contains relies on V2RoleBinding equality, the same equality the body check below uses.
      if (expectedListBindings.contains(roleBinding)) {
        Assert.assertTrue(response.isSuccessful());
        Assert.assertEquals(response.code(), 200);
        Assert.assertEquals(roleBinding, response.body().getV2RoleBinding());
      } else {
        // On refusal the status is 403, the same code a missing id gets in
        // testGetRoleBindingLeaksNoInfo.
        Assert.assertFalse(response.isSuccessful());
        Assert.assertEquals(response.code(), 403);
      }
    }
  }

  @DataProvider
  public Object[][] crossOrgListRoleBindings() {
    // Built from ORG_ID instead of a fixture scope. The row expects 403, not a 200 with an empty
    // list, so even a scope with no bindings tells another org nothing.
    String emptyEnvCrn = "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-empty";
    return new Object[][] {
        // Org 2 principals querying org 1 scopes
        {ORG_2_ADMIN, orgCrn},
        {ORG_2_ADMIN, envCrn},
        {ORG_2_ENV_ADMIN, envCrn},
        {ORG_2_ADMIN, clusterCrn},

        // Even an empty environment of another org is forbidden
        {ORG_2_ADMIN, emptyEnvCrn},
    };
  }

  /**
   * Both the exact and the inclusive query must be refused. The inclusive form must not open
   * sub-scopes that the exact form denies.
   */
  @Test(dataProvider = "crossOrgListRoleBindings")
  public void testCrossOrgListRoleBindings(String org2CallingPrincipal,
                                         String crn) throws IOException {
    V2CloudRbacRoleBindingRestApi client = retrofitClients.get(org2CallingPrincipal);
    Response<V2ListRoleBindingResponse>
        response = client.listRoleBindings(null, null, crn, 0, null).execute();
    Assert.assertEquals(response.code(), 403);

    // Inclusive call also fails
    response = client.listRoleBindings(null, null, crn + "/*", 0, null).execute();
    Assert.assertEquals(response.code(), 403);
  }

  @Test
  public void testCrossOrgGetRoleBindings() throws IOException {
      V2CloudRbacRoleBindingRestApi client = retrofitClients.get(ORG_2_ADMIN);
      // No org 1 binding may be fetched by id from org 2, whatever the binding's scope.
      for (V2RoleBinding roleBinding : org1Rolebindings) {
          Response<V2SingleRoleBindingResponse> response = client.getRoleBinding(roleBinding.getId()).execute();
          Assert.assertFalse(response.isSuccessful());
          Assert.assertEquals(response.code(), 403);
      }
  }

  /**
   * Checks that a caller cannot tell a forbidden binding from a missing one. The steps run in a
   * fixed order. The env admin's delete is tried while the binding still exists, the org admin
   * then removes it, and only then are both gets made against the now-missing id. If the
   * unauthorized delete moved after the real delete, all three calls would hit the non-existing
   * case and the test would prove nothing.
   */
  @Test
  public void testGetRoleBindingLeaksNoInfo() throws Exception {
    // uniquify gives this run its own principal, so the new binding cannot collide with the
    // fixture bindings held by ORG_ADMIN.
    String principalStr = RoleCrudUtil.kafkaPrincipalString(TestIndependenceUtil.uniquify(ORG_ADMIN));
    String role = "OrganizationAdmin";

    // The id is left null; the server assigns it and the test reads it from the create response.
    V2RoleBinding v2RoleBinding = new V2RoleBinding(null, principalStr, role, orgCrn);

    // Create the role binding;
    Response<V2SingleRoleBindingResponse> response =
        orgAdminClient.createRoleBinding(v2RoleBinding).execute();
    Assert.assertTrue(response.isSuccessful());
    // Confirms the binding is in place before the unauthorized delete, so that call is made
    // against an existing binding.
    Assert.assertTrue(principalHasRole(principalStr, role, orgCrn));
    String id = response.body().id;

    // The env admin has no grant at the organization scope, which is what makes its delete and get
    // unauthorized here.
    V2CloudRbacRoleBindingRestApi
        envAdminClient =
        retrofitClients.get(ENV_ADMIN);

    // Unauthorized delete of an existing binding
    Response<V2SingleRoleBindingResponse>
        unauthorizedExistingResponse = envAdminClient.deleteRoleBindingById(id).execute();

    // This is the real removal. If the env admin's delete had gone through, this second delete
    // could not return 200 and the test stops here.
    Assert.assertEquals(resultCodeForDelete(ORG_ADMIN, principalStr, role, orgCrn), 200);
    Assert.assertFalse(principalHasRole(principalStr, role, orgCrn));

    // authorized get non-existing
    Response<V2SingleRoleBindingResponse>
        authorizedNonExistingResponse = orgAdminClient.getRoleBinding(id).execute();
    // The same id, now missing, is fetched by a caller that also lacks rights. Together with the
    // previous call this covers both reasons a get can fail.
    Response<V2SingleRoleBindingResponse>
        unauthorizedNonExistingResponse = envAdminClient.getRoleBinding(id).execute();

    // All of these should be identical.
    org.testng.Assert.assertEquals(unauthorizedExistingResponse.body(), authorizedNonExistingResponse.body());
    // Retrofit returns a null body for any non-2xx response, so these body checks only hold when
    // all three calls failed. The error text below carries the real comparison.
    org.testng.Assert.assertEquals(authorizedNonExistingResponse.body(), unauthorizedNonExistingResponse.body());

    // An OkHttp error body can be read only once, so each is captured into a string here and the
    // strings are compared afterwards.
    String unauthorizedExistingMsg = unauthorizedExistingResponse.errorBody().string();
    String authorizedNonExistingMsg = authorizedNonExistingResponse.errorBody().string();
    String unauthorizedNonExistingMsg = unauthorizedNonExistingResponse.errorBody().string();

    // Error messages must match as well
    org.testng.Assert.assertEquals(unauthorizedExistingMsg, authorizedNonExistingMsg);
    org.testng.Assert.assertEquals(authorizedNonExistingMsg, unauthorizedNonExistingMsg);

    // A missing binding is answered with 403, the same code as a forbidden one, so the status code
    // reveals no more than the message does.
    Assert.assertEquals(unauthorizedExistingResponse.code(), 403);
    Assert.assertEquals(authorizedNonExistingResponse.code(), 403);
    Assert.assertEquals(unauthorizedNonExistingResponse.code(), 403);
  }

  /**
   * Malformed ids must be rejected with 400. The rows step through the checks in order: wrong
   * prefix, prefix alone, then characters after the prefix that are not alphanumeric.
   */
  @DataProvider
  public Object[][] badGetRoleBinding() {
    return new Object[][] {
        {"", "must not be null"},
        {"r-123", "Invalid role binding id : Role binding id must start with 'rb-'"},
        {"rb-", "Invalid role binding id : Role binding id must not just be a 'rb-' prefix"},
        {"rb-123///", "Invalid role binding id : Role binding id must be alphanumeric"}
    };
  }

  @Test(dataProvider = "badGetRoleBinding")
  public void testBadGetRoleBinding(String id, String errMsg) throws IOException {
    Response<V2SingleRoleBindingResponse> response = orgAdminClient.getRoleBinding(id).execute();
    Assert.assertFalse(response.isSuccessful());
    Assert.assertEquals(response.code(), 400);
    // Uses contains, not equals, so the server may wrap the reason in a longer message.
    Assert.assertTrue(response.errorBody().string().contains(errMsg));
  }

  /**
   * Rows have seven columns and one expected code that both the exact and the inclusive call must
   * return. The principal and role-name filters combine with the scope. The exact list holds the
   * matches granted at crn, and the inclusive list adds those granted beneath it.
   */
  @DataProvider
  public Object[][] filterPrincipalsAndRoleName() {
    List<V2RoleBinding> orgAdminBindings = Arrays.asList(
        orgAdminOrgAdminRb,
        orgAdminMetricsViewerRb);

    List<V2RoleBinding> redundantAdminBindings = Arrays.asList(
        redundantAdminOrgAdminRb,
        redundantAdminEnvAdminRb,
        redundantAdminCCAdminRb
        );

    List<V2RoleBinding> orgAdminsBindings = Arrays.asList(
        orgAdminOrgAdminRb,
        redundantAdminOrgAdminRb);

    List<V2RoleBinding> orgAdminMetricsViewerBinding = Arrays.asList(orgAdminMetricsViewerRb);
    // MetricsViewer is granted at org, env and cluster. So the exact org query returns one binding
    // and the inclusive one returns all three.
    List<V2RoleBinding> orgAndBelowMetricsViewerBindings = Arrays.asList(
        orgAdminMetricsViewerRb,
        envAdminMetricsViewerRb,
        ccAdminMetricsViewerRb);

    List<V2RoleBinding> redundantAdminOrgAdminBinding = Arrays.asList(redundantAdminOrgAdminRb);

    List<V2RoleBinding> multiAdminBindings = Arrays.asList(
        multiAdminEnvAdminRb,
        multiAdminCCAdminRb);

    List<V2RoleBinding> envAdminsBindings = Arrays.asList(
        envAdminEnvAdminRb,
        env2AdminEnvAdminRb,
        multiAdminEnvAdminRb,
        redundantAdminEnvAdminRb
    );

    List<V2RoleBinding> envAdminBindings = Arrays.asList(
        envAdminEnvAdminRb,
        envAdminMetricsViewerRb);

    List<V2RoleBinding> redundantAdminEnvAdminBinding = Arrays.asList(redundantAdminEnvAdminRb);
    List<V2RoleBinding> redundantAdminEnvAdminCCAdminBindings = Arrays.asList(
        redundantAdminEnvAdminRb,
        redundantAdminCCAdminRb);
    List<V2RoleBinding> multiAdminEnvAdminBinding = Arrays.asList(multiAdminEnvAdminRb);
    List<V2RoleBinding> multiAdminEnvAdminCCAdminBindings = Arrays.asList(
        multiAdminEnvAdminRb,
        multiAdminCCAdminRb
        );

    List<V2RoleBinding> env1AdminBindings = Arrays.asList(
        envAdminEnvAdminRb,
        multiAdminEnvAdminRb,
        redundantAdminEnvAdminRb
    );

    List<V2RoleBinding> envAdminMetricsViewerBinding = Arrays.asList(envAdminMetricsViewerRb);
    // From the env scope the inclusive MetricsViewer query reaches the env and cluster grants but
    // not the org one.
    List<V2RoleBinding> envAndBelowMetricsViewerBindings = Arrays.asList(
        envAdminMetricsViewerRb,
        ccAdminMetricsViewerRb);

    List<V2RoleBinding> ccAdminBindings = Arrays.asList(
        ccAdminCCAdminRb,
        ccAdminMetricsViewerRb);

    List<V2RoleBinding> redundantAdminCCAdminBinding = Arrays.asList(redundantAdminCCAdminRb);
    List<V2RoleBinding> multiAdminCCAdminBinding = Arrays.asList(multiAdminCCAdminRb);
    List<V2RoleBinding> ccAdminsBindings = Arrays.asList(
        ccAdminCCAdminRb,
        multiAdminCCAdminRb,
        redundantAdminCCAdminRb);

    List<V2RoleBinding> ccAdminMetricsViewerBinding = Arrays.asList(ccAdminMetricsViewerRb);
    // No MetricsViewer grant sits below the cluster scope, so the exact and inclusive lists
    // coincide.
    List<V2RoleBinding> ccAndBelowMetricsViewerBindings = Arrays.asList(ccAdminMetricsViewerRb);

    List<V2RoleBinding> clusterOwnerBinding = Arrays.asList(clusterOwnerResourceOwnerRb);
    List<V2RoleBinding> topicOwnerBinding = Arrays.asList(topicOwnerResourceOwnerRb);
    // This local list shadows the inherited developerBindings field for the rest of the method;
    // the rows below use the local one.
    List<V2RoleBinding> developerBindings = Arrays.asList(
        developerDeveloperReadRb,
        developerDeveloperWriteRb,
        developerDeveloperManageRb
        );

    List<V2RoleBinding> developerReadBinding = Arrays.asList(developerDeveloperReadRb);
    List<V2RoleBinding> developerWriteBinding = Arrays.asList(developerDeveloperWriteRb);

    // Column order: caller, principal filter, role-name filter, scope, expected code, exact
    // bindings, inclusive bindings. Failure rows expect 400 with empty lists, so an unknown role
    // name or a malformed principal string is a validation error rather than an empty result.
    return new Object[][] {
        // callPrincipal / query principal / roleName filter / crn / expected code / resultBindings / inclusiveBindings
        // Test with a principal filter only, filters are independent and able to be combined.
        // Regular User ORG_ADMIN.
        { ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), null, orgCrn, 200, orgAdminBindings, orgAdminBindings },
        { ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, orgCrn, 200, redundantAdminOrgAdminBinding, redundantAdminBindings },

        // Test without a principal, with roleName only
        { ORG_ADMIN, null, "OrganizationAdmin", orgCrn, 200, orgAdminsBindings, orgAdminsBindings },

        // Metrics Viewer test, the exact scope must match when specifying only metrics viewer,
        // as the metrics viewer has grants at the org, env and cluster level
        { ORG_ADMIN, null, "MetricsViewer", orgCrn, 200, orgAdminMetricsViewerBinding, orgAndBelowMetricsViewerBindings },

        // roleName and principal provided, the user query is generally allowed.
        { ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), "OrganizationAdmin", orgCrn, 200, redundantAdminOrgAdminBinding, redundantAdminOrgAdminBinding },

        // empty results, multi-admin is not at the org scope, they are at env_1
        { ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, orgCrn, 200, Collections.EMPTY_LIST, multiAdminBindings },

        // empty results, there is no environment admin at the organization scope
        { ORG_ADMIN, null, "EnvironmentAdmin", orgCrn, 200, Collections.EMPTY_LIST, envAdminsBindings },

        // Regular user ENV_ADMIN
        { ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_ADMIN), null, envCrn, 200, envAdminBindings, envAdminBindings },

        { ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, envCrn, 200, redundantAdminEnvAdminBinding, redundantAdminEnvAdminCCAdminBindings },
        { ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, envCrn, 200, multiAdminEnvAdminBinding, multiAdminEnvAdminCCAdminBindings },

        // multi-admin at the env scope
        { ENV_ADMIN, null, "EnvironmentAdmin", envCrn, 200, env1AdminBindings, env1AdminBindings },

        // Metrics viewer on env specified
        { ENV_ADMIN, null, "MetricsViewer", envCrn, 200, envAdminMetricsViewerBinding, envAndBelowMetricsViewerBindings },

        // Same as the above test, a multi-admin can view
        { ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "EnvironmentAdmin", envCrn, 200, multiAdminEnvAdminBinding, multiAdminEnvAdminBinding },

        // Query filtered using the specific principalName - no results at the env scope
        { ENV_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, envCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST },

        // filtered using the role name (organization admin), there is no organization admin at the env scope
        { ENV_ADMIN, null, "OrganizationAdmin", envCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST },

        // Regular user C_C_ADMIN
        //   - Testing the null roleName only
        { C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(C_C_ADMIN), null, clusterCrn, 200, ccAdminBindings, ccAdminBindings },
        { C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(REDUNDANT_ADMIN), null, clusterCrn, 200, redundantAdminCCAdminBinding, redundantAdminCCAdminBinding },
        { C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), null, clusterCrn, 200, multiAdminCCAdminBinding, multiAdminCCAdminBinding },
        //   - Testing the null principalName only
        { C_C_ADMIN, null, "CloudClusterAdmin", clusterCrn, 200, ccAdminsBindings, ccAdminsBindings },


        // Metrics viewer on cluster specified
        { C_C_ADMIN, null, "MetricsViewer", clusterCrn, 200, ccAdminMetricsViewerBinding, ccAndBelowMetricsViewerBindings },

        // Same as the above test, a multi-admin can view
        { C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(MULTI_ADMIN), "CloudClusterAdmin", clusterCrn, 200, multiAdminCCAdminBinding, multiAdminCCAdminBinding },

        //  - principalName filter applies to non-principal users, returns nothing.
        { C_C_ADMIN, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, clusterCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        //  - roleName filter for a role not granted at the cluster scope, returns nothing
        { C_C_ADMIN, null, "OrganizationAdmin", clusterCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        // CLUSTER_OWNER
        //    - Cluster resource owner principal name filter works.
        { CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(CLUSTER_OWNER), null, kafkaCrn , 200, clusterOwnerBinding, clusterOwnerBinding},

        //    - Cluster resource owner roleName + resource ownership roleName scope works.
        //        Does not apply for common roles, such as organization, env, or cluster admin, as those are not your grants at the resource.
        { CLUSTER_OWNER, null, "ResourceOwner", kafkaCrn , 200, clusterOwnerBinding, clusterOwnerBinding},

        //    - Full query scope works.
        { CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(CLUSTER_OWNER), "ResourceOwner", kafkaCrn , 200, clusterOwnerBinding, clusterOwnerBinding},

        //    - Cluster resource owner principal for different cluster
        { CLUSTER_OWNER, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, kafkaCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        //    - Cluster resource owner roleName Organization admin bindings don't work for the cluster scope
        { CLUSTER_OWNER, null, "OrganizationAdmin", kafkaCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        // TOPIC_OWNER
        //    - principal filter works for a resource owner.
        { TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER), null, topicCrn , 200, topicOwnerBinding, topicOwnerBinding},

        //    - principal filter works for a resource developer.
        { TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(DEVELOPER), null, topicCrn, 200, developerBindings, developerBindings },

        //    - Developer resource name queries filtered list within the specified role.
        // Queries appropriately
        { TOPIC_OWNER, null, "DeveloperRead", topicCrn , 200, developerReadBinding, developerReadBinding},
        { TOPIC_OWNER, null, "DeveloperWrite", topicCrn , 200, developerWriteBinding, developerWriteBinding},

        //    - Full query scope works.
        { TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(TOPIC_OWNER), "ResourceOwner", topicCrn , 200, topicOwnerBinding, topicOwnerBinding},

        //    - principal filter with an out of scope principal.
        { TOPIC_OWNER, RoleCrudUtil.kafkaPrincipalString(ENV_2_ADMIN), null, topicCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        //    - roleName filter for the inappropriate level crn.
        { TOPIC_OWNER, null, "OrganizationAdmin", topicCrn , 200, Collections.EMPTY_LIST, Collections.EMPTY_LIST},

        // TODO test for groups prefixed principal?

        // Failure cases
        { ORG_ADMIN, null, "not-a-role", orgCrn , 400, Collections.EMPTY_LIST, Collections.EMPTY_LIST},
        { ORG_ADMIN, RoleCrudUtil.kafkaPrincipalString(ORG_ADMIN), "not-a-role", orgCrn , 400, Collections.EMPTY_LIST, Collections.EMPTY_LIST},
        // invalid User principalName.
        { ORG_ADMIN, "USRE:" + ORG_ADMIN, null, orgCrn , 400, Collections.EMPTY_LIST, Collections.EMPTY_LIST},
        { ORG_ADMIN, "USRE:" + ORG_ADMIN, "OrganizationAdmin", orgCrn , 400, Collections.EMPTY_LIST, Collections.EMPTY_LIST},
    };
  }

  /**
   * Validates filtering parameters for listing role bindings.
   *
   * 400 response codes are for validation failures.
   * @param principalName - calling principal making the list call
   * @param queryPrincipal - principal filter to add to the query
   * @param roleName - role name filter to add to the query
   * @param crn - scope of resource
   * @param expectedCode -  expected http response
   * @param bindings - expected bindings for the exact scope query
   * @param bindingsInclusive - expected bindings for the wildcard scope query
   * @throws IOException
   */
  @Test(dataProvider = "filterPrincipalsAndRoleName")
  public void testFilterPrincipalsAndRoleName(String principalName,
                                              String queryPrincipal,
                                              String roleName, String crn,
                                              Integer expectedCode,
                                              List<V2RoleBinding> bindings,
                                              List<V2RoleBinding> bindingsInclusive) throws IOException {
    // The client is chosen by principalName. queryPrincipal is only a filter value sent with the
    // request.
    V2CloudRbacRoleBindingRestApi client = retrofitClients.get(principalName);
    Response<V2ListRoleBindingResponse>
        response = client.listRoleBindings(queryPrincipal, roleName, crn, 0, null).execute();
    checkListResponse(response, expectedCode, bindings, "iam/v2");

    // Inclusive call returns the same code
    response = client.listRoleBindings(queryPrincipal, roleName, crn + "/*", 0, null).execute();
    checkListResponse(response, expectedCode, bindingsInclusive, "iam/v2");
  }

  /**
   * The first column only labels the row in test reports; the method checks the scope alone.
   */
  @DataProvider
  public Object[][] badListRoleBindings() {
    // Each scope breaks a structural rule: no organization, a malformed scheme, a cluster without
    // an environment, an empty id, a wildcard inside a resource name, an unknown resource type,
    // two resources in one scope, or a topic under ksql or connector instead of kafka.
    return new Object[][]{
        // Invalid scopes test
        {"root scope", "crn://confluent.cloud"},
        {"no org", "crn://confluent.cloud/service-account=sa-abc123"},
        {"env only", "crn://confluent.cloud/environment=env-d/service-account=sa-abc123"},
        {"missing /", "crn:/confluent.cloud/organization=" + ORG_ID},
        {"not a crn", "http://confluent.cloud/organization=" + ORG_ID},

        // Invalid scope construction
        {"invalid scope 1", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/cc=lkc-ef123"},
        {"invalid scope 2", "crn://confluent.cloud/organization=" + ORG_ID + "/cloud-cluster=lkc-ef123"},
        {"invalid scope 3", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster="},
        {"invalid scope 4", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka="},

        // Invalid resource patterns
        //   - Wildcard is not allowed at resource level
        {"invalid resource pattern 1", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=top*ic1"},

        // Invalid resource patterns
        //   - Single invalid resource
        //   - Invalid resource type
        {"invalid resource type", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topc=topic1"},
        //   - multiple resources
        {"two valid resources", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/kafka=lkc-ef123/topic=topic1/group=g2"},

        // Invalid scope resource types
        {"invalid scope resource type", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/ksql=lksqlc-ef123/topic=topic1"},
        {"invalid scope resource type", "crn://confluent.cloud/organization=" + ORG_ID + "/environment=env-d/cloud-cluster=lkc-ef123/connector=lcc-ef123/topic=topic1"},
    };
  }

  @Test(dataProvider = "badListRoleBindings")
  public void testBadListRoleBindings(String reason, String crn) throws IOException {
    Response<V2ListRoleBindingResponse>
        response = orgAdminClient.listRoleBindings(null, null, crn, 0, null).execute();
    // Requires only a non-2xx status. The exact code and message of each rejection are not
    // asserted.
    Assert.assertFalse(response.isSuccessful());
  }
}
