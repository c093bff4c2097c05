package fi.valnotia.ai.spring.provider.vertexai.function;

import fi.valnotia.ai.spring.chat.function.BuiltInFunction;

/**
 * Special version of built-in function that adds VertexAI specific JSON attributes to the request.
 */
public interface VertexAiBuiltInFunction extends BuiltInFunction {

  /**
   * Json that will directly added to the tools array.
   *
   * Example:
   * ```
   * return """
   * {
   *   "googleSearch": {}
   * }""";
   * ```
   *
   * @return the JSON string to add to the tools array
   */
  String getVertexAiJson();

}
