/*
 * Builds the tools-array entry that turns on code execution, writing JSON through a
 * pretty-printing generator into a string. Instances come only from use(), and each call builds
 * fresh text.
 */
package fi.valnotia.ai.spring.provider.vertexai.function;

import fi.valnotia.ai.spring.util.Json;

import java.io.StringWriter;

import tools.jackson.core.JsonGenerator;

/**
 * Built-in tool that enables Gemini to execute code.
 */

public class VertexAiCodeExecTool implements VertexAiBuiltInFunction {

  protected VertexAiCodeExecTool() {}

  public static VertexAiCodeExecTool use() {
    return new VertexAiCodeExecTool();
  }

  @Override
  public String getVertexAiJson() {
    StringWriter writer = new StringWriter();
    // Closing the generator at the end of the try block flushes its output into the writer, so
    // toString must run after the block.
    try (JsonGenerator json = Json.JSON_MAPPER.writerWithDefaultPrettyPrinter().createGenerator(writer)) {
      json.writeStartObject();
      // The first end call closes this empty object and the second closes the outer one, giving an
      // object whose only property is codeExecution with an empty object value.
      json.writeObjectPropertyStart("codeExecution");
      json.writeEndObject();
      json.writeEndObject();
    }
    return writer.toString();
  }

}
