package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/** Client errors raised by the resources or by Jersey keep their status and message. */
@Provider
public class Mds400ExceptionMapper implements ExceptionMapper<ClientErrorException> {

  @Override
  public Response toResponse(ClientErrorException exception) {
    int status = exception.getResponse().getStatus();
    return MdsUncaughtExceptionMapper.errorResponse(status,
        ErrorResponse.of(status, exception.getMessage()));
  }
}
