/*
 * Unwraps an ExecutionException from a failed future. If the cause is a Kafka ApiException, it
 * goes to a KafkaApiExceptionMapper built from the same config. Any other cause, or no cause,
 * sends the whole exception to the injected uncaught-exception mapper.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rest.RestConfig;

import java.util.concurrent.ExecutionException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.kafka.common.errors.ApiException;

/** A failed Kafka future: its Kafka cause is mapped as such, anything else as a server error. */
@Provider
public class KafkaExecutionExceptionMapper implements ExceptionMapper<ExecutionException> {
  private final KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private final MdsUncaughtExceptionMapper uncaughtExceptionMapper;

  public KafkaExecutionExceptionMapper(RestConfig restConfig,
                                       MdsUncaughtExceptionMapper uncaughtExceptionMapper) {
    this.kafkaApiExceptionMapper = new KafkaApiExceptionMapper(restConfig);
    this.uncaughtExceptionMapper = uncaughtExceptionMapper;
  }

  @Override
  public Response toResponse(ExecutionException exception) {
    // Only the direct cause is checked, so an ApiException nested any deeper is treated as a
    // generic error.
    if (exception.getCause() instanceof ApiException) {
      return kafkaApiExceptionMapper.toResponse((ApiException) exception.getCause());
    }
    return uncaughtExceptionMapper.toResponse(exception);
  }
}
