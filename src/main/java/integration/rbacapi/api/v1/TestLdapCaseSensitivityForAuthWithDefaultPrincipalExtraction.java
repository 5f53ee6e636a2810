/*
 * Runs the same scenario with the default principal mapping and expects every call from the
 * mixed-case admin login to be refused. Each status check therefore expects 403, and each body is
 * expected to be null.
 */
package integration.rbacapi.api.v1;

import io.confluent.security.auth.provider.ldap.LdapPrincipalMapping;

import java.io.IOException;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

@Test
public class TestLdapCaseSensitivityForAuthWithDefaultPrincipalExtraction {

    private TestBaseForLdapCaseSensitivityForAuth testBaseForLdapCaseSensitivityForAuth;

    @BeforeClass
    public void testSetup() throws Throwable {
            testBaseForLdapCaseSensitivityForAuth = new TestBaseForLdapCaseSensitivityForAuth();
            testBaseForLdapCaseSensitivityForAuth.setUpWithConfig(LdapPrincipalMapping.DEFAULT.name);
    }
    @AfterClass(alwaysRun = true)
    public void tear() {
        testBaseForLdapCaseSensitivityForAuth.tearDown();
    }

    @Test
    public void testCRUDEndPointsForLdapBasedAuthorization() throws Throwable {
        // Null lists match the null body Retrofit returns for a failed response, and the role
        // removal is refused as well.
        testBaseForLdapCaseSensitivityForAuth.AssertCRUDEndPointsForPrincipal(null, 403, null);
    }

    @Test
    public void testAuthorizeEndPointsForLdapBasedAuhtorization() throws IOException {
        testBaseForLdapCaseSensitivityForAuth.testAuthorizeEndPointForPrincipal(403, null);
    }

    @Test
    public void testAclEndPointsForSubClass() throws Throwable {
        // The ACL creation is refused too, so the repeated authorize check also gets no body.
        testBaseForLdapCaseSensitivityForAuth.testAclEndPoints(403, null, 403, null);
    }

}
