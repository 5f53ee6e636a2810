/*
 * Turns Kafka ApiExceptions into HTTP error responses. errorCode picks a five-digit code by
 * exception type. toResponse divides that code by 100 to get the status, and wraps the code and
 * the message in an ErrorResponse through the shared helper.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;

/**
 * Kafka errors as HTTP errors: the body carries a Kafka error code whose first three digits are
 * the HTTP status.
 */
@Provider
public class KafkaApiExceptionMapper implements ExceptionMapper<ApiException> {

  public KafkaApiExceptionMapper(RestConfig restConfig) {
  }

  @Override
  public Response toResponse(ApiException exception) {
    int errorCode = errorCode(exception);
    // Integer division drops the last two digits, so 40301 / 100 = 403 and 50302 / 100 = 503.
    return MdsUncaughtExceptionMapper.errorResponse(errorCode / 100,
        new ErrorResponse(null, errorCode, null, exception.getMessage()));
  }

  private static int errorCode(ApiException exception) {
    // The checks run in order and the first matching type wins, so a subclass must be tested
    // before its parent. An UnknownServerException maps to a 400, and anything unmatched becomes
    // 50001, a 500.
    if (exception instanceof AuthenticationException) {
      return 40101;
    } else if (exception instanceof AuthorizationException) {
      return 40301;
    } else if (exception instanceof BrokerNotAvailableException) {
      return 50302;
    } else if (exception instanceof UnknownServerException) {
      return 40002;
    } else if (exception instanceof UnknownTopicOrPartitionException) {
      return 40403;
    }
    return 50001;
  }
}
