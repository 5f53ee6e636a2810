package io.confluent.rbacapi.errormappers;

import io.confluent.rbacapi.errors.ErrorResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.glassfish.jersey.server.ParamException;

/** A path, query, header, cookie, form or matrix parameter that could not be read. */
@Provider
public class MdsJerseyExceptionMapper implements ExceptionMapper<ParamException> {

  @Override
  public Response toResponse(ParamException exception) {
    String message = "Invalid Parameter " + exception.getParameterName();
    return MdsUncaughtExceptionMapper.errorResponse(400, ErrorResponse.of(400, message.trim()));
  }
}
