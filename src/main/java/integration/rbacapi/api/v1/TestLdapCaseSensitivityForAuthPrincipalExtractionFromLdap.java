/*
 * Runs the shared LDAP case-sensitivity scenario with principals mapped from LDAP, and expects the
 * mixed-case admin login to be authorized. Under that mapping, roles are listed and removed, the
 * authorize call allows, and creating an ACL turns a denial into an allow. A single instance of
 * the shared setup serves all three tests; it is built before the class runs and torn down after
 * it.
 */
package integration.rbacapi.api.v1;

import io.confluent.security.auth.provider.ldap.LdapPrincipalMapping;
import io.confluent.security.authorizer.AuthorizeResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

@Test
public class TestLdapCaseSensitivityForAuthPrincipalExtractionFromLdap {

  private TestBaseForLdapCaseSensitivityForAuth testBaseForLdapCaseSensitivityForAuth;

  @BeforeClass
  public void testSetup() throws Throwable {
      testBaseForLdapCaseSensitivityForAuth = new TestBaseForLdapCaseSensitivityForAuth();
      testBaseForLdapCaseSensitivityForAuth.setUpWithConfig(LdapPrincipalMapping.LDAP.name);
  }

  @AfterClass(alwaysRun = true)
  public void tear() {
      testBaseForLdapCaseSensitivityForAuth.tearDown();
  }

  @Test
  public void testCRUDEndPointsForLdapBasedAuthorization() throws Throwable {
      List<String> expectedRolesForRamVal =  new ArrayList<>(Arrays.asList("Operator", "UserAdmin"));
      // Setup gave ram Operator and UserAdmin; removing Operator answers 204 and leaves only
      // UserAdmin.
      testBaseForLdapCaseSensitivityForAuth.AssertCRUDEndPointsForPrincipal(expectedRolesForRamVal , 204, Collections.singletonList("UserAdmin"));
  }

  @Test
  public void testAuthorizeEndPointsForLdapBasedAuhtorization() throws IOException {
      testBaseForLdapCaseSensitivityForAuth.testAuthorizeEndPointForPrincipal(200, Collections.singletonList(AuthorizeResult.ALLOWED));
  }

  @Test
  public void testAclEndPointsForSubClass() throws Throwable {
        // Expects 200 with DENIED before the ACL exists, then 204 for its creation and ALLOWED
        // afterwards.
        testBaseForLdapCaseSensitivityForAuth.testAclEndPoints(200, Collections.singletonList(AuthorizeResult.DENIED), 204, Collections.singletonList(AuthorizeResult.ALLOWED));
  }
}
