package utils;

import org.apache.kafka.common.security.auth.KafkaPrincipal;

/** Principal strings of the REST API. */
public class RoleCrudUtil {

  public static String kafkaPrincipalString(String userName) {
    return new KafkaPrincipal(KafkaPrincipal.USER_TYPE, userName).toString();
  }
}
