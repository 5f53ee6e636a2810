/*
 * Unit tests for the REST error mappers: each test builds or provokes an exception, passes it to
 * one mapper's toResponse, and checks the HTTP status of the Response and the fields of the
 * ErrorResponse it carries. The mappers are created once in setUp and held in static fields that
 * every test reads, so setUp must run before any test. TestNG data providers feed table-driven
 * cases for JAX-RS client errors, Jersey parameter errors, Kafka API errors (plain and wrapped in
 * ExecutionException) and Jackson processing errors. The assertions themselves come from JUnit's
 * Assert.
 */
package io.confluent.rbacapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonEOFException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;

import io.confluent.rbacapi.errormappers.KafkaApiExceptionMapper;
import io.confluent.rbacapi.errormappers.KafkaExecutionExceptionMapper;
import io.confluent.rbacapi.errormappers.Mds400ExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonParseErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJacksonProcessingErrorMapper;
import io.confluent.rbacapi.errormappers.MdsJerseyExceptionMapper;
import io.confluent.rbacapi.errormappers.MdsUncaughtExceptionMapper;
import io.confluent.rbacapi.errormappers.TimeoutExceptionMapper;
import io.confluent.rbacapi.errors.ErrorResponse;
import io.confluent.rest.RestConfig;
import io.confluent.security.authorizer.Scope;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotAcceptableException;
import javax.ws.rs.NotAllowedException;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.Response;

import org.apache.kafka.common.errors.ApiException;
import org.apache.kafka.common.errors.AuthenticationException;
import org.apache.kafka.common.errors.AuthorizationException;
import org.apache.kafka.common.errors.BrokerNotAvailableException;
import org.apache.kafka.common.errors.UnknownServerException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.glassfish.jersey.server.ParamException;
import org.junit.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import utils.MdsJsonUtil;

public class ExceptionMappersTest {

  //subjects (created in @BeforeClass: setUp())
  private static MdsUncaughtExceptionMapper mdsUncaughtExceptionMapper;
  private static TimeoutExceptionMapper timeoutExceptionMapper;
  private static Mds400ExceptionMapper mds400ExceptionMapper;
  private static MdsJacksonProcessingErrorMapper mdsJacksonProcessingErrorMapper;
  private static MdsJacksonParseErrorMapper mdsJacksonParseErrorMapper;
  private static KafkaApiExceptionMapper kafkaApiExceptionMapper;
  private static KafkaExecutionExceptionMapper kafkaExecutionExceptionMapper;
  private static MdsJerseyExceptionMapper mdsJerseyExceptionMapper;


  /**
   * Builds each mapper once for the whole class. The uncaught mapper is assigned first because the
   * Kafka execution mapper receives that instance when it is constructed. Both Kafka mappers get a
   * RestConfig built from the base config definition alone.
   */
  @BeforeClass
  public static void setUp() {
    mdsUncaughtExceptionMapper = new MdsUncaughtExceptionMapper();
    timeoutExceptionMapper = new TimeoutExceptionMapper();
    mds400ExceptionMapper = new Mds400ExceptionMapper();
    mdsJerseyExceptionMapper = new MdsJerseyExceptionMapper();
    mdsJacksonParseErrorMapper = new MdsJacksonParseErrorMapper();
    mdsJacksonProcessingErrorMapper = new MdsJacksonProcessingErrorMapper();
    kafkaApiExceptionMapper = new KafkaApiExceptionMapper(new RestConfig(RestConfig.baseConfigDef()));
    kafkaExecutionExceptionMapper = new KafkaExecutionExceptionMapper(new RestConfig(RestConfig.baseConfigDef()), mdsUncaughtExceptionMapper);
  }


  @Test
  public void testTimeoutException() {
    // The timeout carries no message, so the expected text "Server Timeout" comes from the mapper
    // itself. Both the Response status and the entity's status must be 500.
    Response response = timeoutExceptionMapper.toResponse(new TimeoutException());
    assertNotNull(response);
    Assert.assertEquals(500, response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(500, errorResponse.status.intValue());
    Assert.assertEquals("Server Timeout", errorResponse.message);
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  @Test
  public void testUncaughtException() {
    // The exact match on "Server Error" shows that the exception's own text, "Expected Test
    // Exception", is not put in the message.
    Response response = mdsUncaughtExceptionMapper.toResponse(new RuntimeException("Expected Test Exception"));
    assertNotNull(response);
    Assert.assertEquals(500, response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(500, errorResponse.status.intValue());
    Assert.assertEquals("Server Error", errorResponse.message);
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }


  /**
   * Each row holds the expected status, text the message must contain, and the exception to map.
   * Most rows expect "PANTS" back. In the last two rows the JAX-RS constructors chosen treat
   * "PANTS" as an allowed method and as an auth challenge rather than as a message, so the
   * exception's default message, which holds the reason phrase, is what gets matched.
   */
  @DataProvider
  public static Object [][] jerseyExceptions() {
    return new Object[][] {
      { Response.Status.BAD_REQUEST, "PANTS", new BadRequestException("PANTS") },
      { Response.Status.FORBIDDEN, "PANTS", new ForbiddenException("PANTS") },
      { Response.Status.NOT_ACCEPTABLE, "PANTS", new NotAcceptableException("PANTS") },
      { Response.Status.NOT_FOUND, "PANTS", new NotFoundException("PANTS") },
      { Response.Status.UNSUPPORTED_MEDIA_TYPE, "PANTS", new NotSupportedException("PANTS") },
      { Response.Status.METHOD_NOT_ALLOWED, "Method Not Allowed", new NotAllowedException("PANTS", new String[0]) },
      { Response.Status.UNAUTHORIZED, "Unauthorized", new NotAuthorizedException("PANTS", new Object[0]) }

    };
  }
  @Test(dataProvider = "jerseyExceptions")
  public void testJerseyExceptions(Response.Status expectedStatus, String expectedMessage, ClientErrorException exception) {

    // Each row's status, from 400 up to 415, is expected to come back unchanged in both the
    // Response and the entity.
    Response response = mds400ExceptionMapper.toResponse(exception);
    assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    // Using contains rather than equals lets the mapper add text around the exception's message.
    assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  @DataProvider
  public static Object [][] paramExceptions() {
    // Every Jersey parameter subtype is built with a bare cause and an empty parameter name and
    // default value. All of them are expected to map to 400 with "Invalid Parameter", whatever
    // kind of parameter failed.
    return new Object[][] {
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.QueryParamException(new Exception(), "", "") },
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.PathParamException(new Exception(), "", "") },
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.CookieParamException(new Exception(), "", "") },
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.FormParamException(new Exception(), "", "") },
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.MatrixParamException(new Exception(), "", "") },
            { Response.Status.BAD_REQUEST, "Invalid Parameter", new ParamException.HeaderParamException(new Exception(), "", "") }
    };

  }

  @Test(dataProvider = "paramExceptions")
  public void testParamExceptions(Response.Status expectedStatus, String expectedMessage, ParamException exception) {

    Response response = mdsJerseyExceptionMapper.toResponse(exception);
    assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    ErrorResponse errorResponse = (ErrorResponse)response.getEntity();
    Assert.assertEquals(expectedStatus.getStatusCode(), errorResponse.status.intValue());
    // Only status and message are checked here; errorCode and errors are left unasserted for
    // parameter errors.
    assertTrue(errorResponse.message.contains(expectedMessage));
  }

  /**
   * Each row holds the expected HTTP status, the expected error code, the expected message text
   * and the Kafka exception. In every row the first three digits of the code equal the status,
   * e.g. 40403 with 404 for an unknown topic or partition. UnknownServerException is expected as
   * 400 with 40002.
   */
  @DataProvider
  public static Object [][] kafkaApiExceptions() {
    return new Object[][] {
            { Response.Status.UNAUTHORIZED, 40101,"PANTS", new AuthenticationException("PANTS") },
            { Response.Status.FORBIDDEN, 40301, "PANTS", new AuthorizationException("PANTS") },
            { Response.Status.SERVICE_UNAVAILABLE, 50302, "PANTS", new BrokerNotAvailableException("PANTS") },
            { Response.Status.BAD_REQUEST, 40002, "PANTS", new UnknownServerException("PANTS") },
            { Response.Status.NOT_FOUND, 40403, "PANTS", new UnknownTopicOrPartitionException("PANTS") }
    };

  }


  /**
   * Defers the Jackson call so the data provider can build its rows without throwing. The
   * exception is raised only inside the test's try block.
   */
  public interface JacksonThrower {
    void throwException() throws IOException;
  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testKafkaApiExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {

    Response response = kafkaApiExceptionMapper.toResponse(exception);
    assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());

    // The entity is written to JSON and read back as ErrorResponse instead of being cast, so the
    // checks go through the serialized field names. After that round trip the status field is
    // expected to be null, while errorCode holds the Kafka code.
    String erorrJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(erorrJsonStr, new TypeReference< ErrorResponse >() {});
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }

  @Test(dataProvider = "kafkaApiExceptions")
  public void testWrappedKafkaExecutionExceptions(Response.Status expectedStatus, int expectedErrorCode, String expectedMessage, ApiException exception) throws IOException {
    // The ApiException becomes the cause of an ExecutionException with its own message "Shoes".
    // The same table of expectations as the unwrapped test must hold, so status, code and message
    // are all expected to come from the cause.
    ExecutionException ee = new ExecutionException("Shoes", exception);
    Response response = kafkaExecutionExceptionMapper.toResponse(ee);
    assertNotNull(response);
    Assert.assertEquals(expectedStatus.getStatusCode(), response.getStatus());
    String errorJsonStr = MdsJsonUtil.toPrettyJson(response.getEntity());
    ErrorResponse errorResponse = MdsJsonUtil.deserializeJson(errorJsonStr, new TypeReference< ErrorResponse >() {});
    Assert.assertNull("KafkaExceptionMapper does not set status_code, yet", errorResponse.status);
    assertTrue(errorResponse.message.contains(expectedMessage));
    Assert.assertEquals(expectedErrorCode, errorResponse.errorCode.intValue());
    Assert.assertNull("errors sub array should be null", errorResponse.errors);
  }


  /**
   * Each row pairs a message fragment and the exact Jackson exception class expected with an
   * action that provokes it. A key with no colon gives a parse error, a key that Scope does not
   * declare gives an unrecognized-property error, and input cut off before the closing brace gives
   * an end-of-input error.
   */
  @DataProvider
  public static Object [][] jacksonProcessingExceptions() {
    return new Object[][] {
            { "PANTS", JsonParseException.class.getCanonicalName(), new JacksonThrower() { public void throwException() throws IOException {
              MdsJsonUtil.deserializeJavason("{ 'PANTS' }", new TypeReference< Map >() { });
            }}},
            { "PANTS", UnrecognizedPropertyException.class.getCanonicalName(), new JacksonThrower() { public void throwException() throws IOException {
              MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES' }", new TypeReference< Scope >() { });
            }}},
            { "PANTS", JsonEOFException.class.getCanonicalName(), new JacksonThrower() { public void throwException() throws IOException {
              MdsJsonUtil.deserializeJavason("{ 'PANTS' : 'SHOES'", new TypeReference< Scope >() { });
            }}}
    };

  }

  @Test(dataProvider = "jacksonProcessingExceptions")
  public void testJacksonProcessingExceptions(String expectedMessage, String expectedCanonicalClassName, JacksonThrower jacksonThrower)  {

    // The class name is compared exactly because all three expected types are
    // JsonProcessingException subclasses, so a different subclass would still enter this catch.
    // The single processing mapper is then expected to give 400 with type "JSON PROCESSING ERROR"
    // for each of them.
    try {
      jacksonThrower.throwException();
    } catch (JsonProcessingException jpe) {
      assertEquals(expectedCanonicalClassName, jpe.getClass().getCanonicalName());

      Response response = mdsJacksonProcessingErrorMapper.toResponse(jpe);
      assertNotNull(response);
      Assert.assertEquals(400, response.getStatus());

      ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
      Assert.assertEquals(400, errorResponse.status.intValue());
      assertTrue(errorResponse.message.contains(expectedMessage));
      Assert.assertEquals("JSON PROCESSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);

    } catch (IOException io) {
      // JsonProcessingException extends IOException, so this broader catch must stay after it.
      // Reaching it means the action failed with an I/O error that is not a Jackson processing
      // error.
      Assert.fail("Should not actually catch an IOException");
    }

  }

  @Test
  public void testJacksonParseExceptions() {

    try {
      // The missing comma between the path array and 'clusters' makes the parser stop with an
      // "Unexpected character" JsonParseException. That exception is mapped here by the
      // parse-error mapper rather than the processing one.
      MdsJsonUtil.deserializeJavason("{ 'path' : [ 'a', 'b' ] 'clusters' : { 'kafka-cluster': 'aaa' } }", new TypeReference< Scope >() { });
    } catch (JsonParseException jpe) {
      assertEquals(JsonParseException.class.getCanonicalName(), jpe.getClass().getCanonicalName());

      Response response = mdsJacksonParseErrorMapper.toResponse(jpe);
      assertNotNull(response);
      Assert.assertEquals(400, response.getStatus());

      ErrorResponse errorResponse = (ErrorResponse) response.getEntity();
      Assert.assertEquals(400, errorResponse.status.intValue());
      assertTrue(errorResponse.message.contains("Unexpected character"));
      // This type tells the parse mapper's output apart from the processing mapper's "JSON
      // PROCESSING ERROR", since both carry status 400.
      Assert.assertEquals("JSON PARSING ERROR", errorResponse.type);
      Assert.assertNull("Kafka error_code should be null", errorResponse.errorCode);
      Assert.assertNull("errors sub array should be null", errorResponse.errors);

    } catch (IOException io) {
      Assert.fail("Should not actually catch an IOException");
    }

  }

}
