/*
 * Reads and writes JSON through one shared Jackson mapper that puts the input text into parse
 * error locations. A copy of it that also accepts single quotes backs the lenient reader. A
 * further copy is handed to Jolt's JsonUtilImpl, so a setting changed on one mapper does not reach
 * the others.
 */
package utils;

import com.bazaarvoice.jolt.JsonUtil;
import com.bazaarvoice.jolt.JsonUtilImpl;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.StreamReadFeature;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;

/** JSON to and from the Metadata Service's entities, the way the service itself reads them. */
public class MdsJsonUtil {
  /**
   * INCLUDE_SOURCE_IN_LOCATION adds the parsed text to the location in exceptions, so a failed
   * parse shows the JSON it choked on.
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder()
      .enable(StreamReadFeature.INCLUDE_SOURCE_IN_LOCATION)
      .build();
  /**
   * copy() is taken from the finished MAPPER, so the lenient mapper keeps the source-in-location
   * setting and adds single quotes without changing MAPPER.
   */
  private static final ObjectMapper LENIENT_MAPPER = MAPPER.copy()
      .enable(JsonParser.Feature.ALLOW_SINGLE_QUOTES);

  public static final JsonUtil joltJsonUtil = new JsonUtilImpl(MAPPER.copy());

  public static <T> T deserializeJson(String json, TypeReference<T> type) throws IOException {
    return MAPPER.readValue(json, type);
  }

  /** Like deserializeJson, but also takes single-quoted names and strings. */
  public static <T> T deserializeJavason(String javason, TypeReference<T> type) throws IOException {
    return LENIENT_MAPPER.readValue(javason, type);
  }

  public static String toJson(Object value) throws JsonProcessingException {
    return MAPPER.writeValueAsString(value);
  }

  public static String toPrettyJson(Object value) throws IOException {
    return MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value);
  }
}
