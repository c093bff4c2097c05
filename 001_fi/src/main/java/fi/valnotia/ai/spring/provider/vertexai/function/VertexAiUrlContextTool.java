/*
 * Builds the tools-array entry that lets the model read resources by URL, writing JSON through a
 * pretty-printing generator into a string. Each call of getVertexAiJson builds fresh text.
 */
package fi.valnotia.ai.spring.provider.vertexai.function;

import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

/**
 * Built-in tool that enables Gemini to view resources by URL.
 */

public class VertexAiUrlContextTool implements VertexAiBuiltInFunction {

  protected VertexAiUrlContextTool() {}

  public static VertexAiUrlContextTool use() {
    return new VertexAiUrlContextTool();
  }

  @Override
  public String getVertexAiJson() {
    StringWriter writer = new StringWriter();
    // Closing the generator flushes its output into the writer, so toString runs only after this
    // block. The output is an object whose only property is urlContext, with an empty object
    // value.
    try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
      json.writeStartObject();
      json.writeObjectPropertyStart("urlContext");
      json.writeEndObject();
      json.writeEndObject();
    }
    return writer.toString();
  }

}
