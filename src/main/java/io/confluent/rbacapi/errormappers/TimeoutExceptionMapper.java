/*
 * Replies to a java.util.concurrent.TimeoutException reaching JAX-RS with 500 and "Server Timeout"
 * through MdsUncaughtExceptionMapper.errorResponse, without logging it.
 */
package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class TimeoutExceptionMapper implements ExceptionMapper<TimeoutException> {

  @Override
  public Response toResponse(TimeoutException exception) {
    return MdsUncaughtExceptionMapper.errorResponse(500, ErrorResponse.of(500, "Server Timeout"));
  }
}
