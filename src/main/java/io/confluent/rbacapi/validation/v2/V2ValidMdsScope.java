package io.confluent.rbacapi.validation.v2;

import io.confluent.rbacapi.utils.CrnPattern;
import io.confluent.security.authorizer.Scope;

import java.util.List;

import javax.ws.rs.BadRequestException;

/** The scopes the v2 API takes: paths of key=value elements, in the cloud organization first. */
public final class V2ValidMdsScope {

  private V2ValidMdsScope() {
  }

  public static class MdsScopeValidator {
    private static volatile boolean cloudCheck = true;

    /** With the cloud check, path elements must be organization, environment, cloud-cluster. */
    public static void setCloudCheck(boolean cloudCheck) {
      MdsScopeValidator.cloudCheck = cloudCheck;
    }

    public static Scope validate(Scope scope) {
      if (scope == null) {
        throw new BadRequestException("Invalid Scope : Scope is empty. Check format.");
      }
      List<String> path = scope.path();
      for (int i = 0; i < path.size(); i++) {
        String[] element = path.get(i).split("=", 2);
        if (element.length != 2 || element[0].isEmpty() || element[1].isEmpty()
            || cloudCheck && (i >= CrnPattern.PATH.size()
                || !CrnPattern.PATH.get(i).equals(element[0]))) {
          throw new BadRequestException("Invalid Scope : bad path element " + path.get(i));
        }
      }
      return scope;
    }
  }
}
