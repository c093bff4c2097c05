/*
 * Builds the tools-array entry for search retrieval: an object named googleSearchRetrieval holding
 * a dynamicRetrievalConfig with the mode and an optional threshold. The factory methods fix both
 * settings at construction, and getVertexAiJson reads them on each call.
 */
package fi.valnotia.ai.spring.provider.vertexai.function;

import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

/**
 * Built-in tool that enables Gemini to perform internet search performed by Google.
 *
 * This class supports Gemini 1 models and uses google_search_retrieval tool.
 */

public class VertexAiGemini1SearchTool implements VertexAiBuiltInFunction {

  private final Mode mode;
  /**
   * Null leaves the dynamicThreshold property out of the output.
   */
  private final Double dynamicThreshold;

  protected VertexAiGemini1SearchTool(Mode mode, Double dynamicThreshold) {
    this.mode = mode;
    this.dynamicThreshold = dynamicThreshold;
  }

  public static VertexAiGemini1SearchTool use() {
    // The default is MODE_DYNAMIC with no threshold.
    return new VertexAiGemini1SearchTool(Mode.MODE_DYNAMIC, null);
  }

  public static VertexAiGemini1SearchTool use(Mode mode, Double dynamicThreshold) {
    return new VertexAiGemini1SearchTool(mode, dynamicThreshold);
  }

  @Override
  public String getVertexAiJson() {
    StringWriter writer = new StringWriter();
    try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
      json.writeStartObject();
      json.writeObjectPropertyStart("googleSearchRetrieval");
      json.writeObjectPropertyStart("dynamicRetrievalConfig");
      // Writes the enum constant's name as-is. A null mode from use(mode, threshold) throws
      // NullPointerException here.
      json.writeStringProperty("mode", mode.name());
      // For example, use(MODE_DYNAMIC, 0.7) adds dynamicThreshold 0.7 next to mode MODE_DYNAMIC.
      if (dynamicThreshold != null) {
        json.writeNumberProperty("dynamicThreshold", dynamicThreshold.doubleValue());
      }
      // The three end calls close the config object, then googleSearchRetrieval, then the outer
      // object.
      json.writeEndObject();
      json.writeEndObject();
      json.writeEndObject();
    }
    return writer.toString();
  }

  public enum Mode {
    MODE_UNSPECIFIED,
    MODE_DYNAMIC
  }

}
