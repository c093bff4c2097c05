package fi.valnotia.ai.spring.provider.vertexai.function;

import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

/**
 * Built-in tool that enables Gemini to perform internet search performed by Google.
 *
 * This class supports Gemini 2+ models and uses google_search tool.
 */

public class VertexAiGemini2SearchTool implements VertexAiBuiltInFunction {

  protected VertexAiGemini2SearchTool() {}

  public static VertexAiGemini2SearchTool use() {
    return new VertexAiGemini2SearchTool();
  }

  @Override
  public String getVertexAiJson() {
    StringWriter writer = new StringWriter();
    // Yields {"googleSearch": {}}, the Gemini 2+ form. Gemini 1 models take googleSearchRetrieval
    // from VertexAiGemini1SearchTool instead. Read the writer only after the generator closes.
    try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
      json.writeStartObject();
      json.writeObjectPropertyStart("googleSearch");
      json.writeEndObject();
      json.writeEndObject();
    }
    return writer.toString();
  }

}
