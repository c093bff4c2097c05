package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Response parts JSON schema
 * - https://docs.cloud.google.com/vertex-ai/generative-ai/docs/reference/rest/v1/Part
 * <p>
 * [
 * {
 * "text": "\"What did the grape say when it was crushed? \\n\\nIt let out a little wine!\""
 * }
 * ]
 * <p>
 * [
 * {
 * "functionCall": {
 * "name": "myFunction",
 * "args": {
 * "city": "Turku"
 * }
 * }
 * }
 * ]
 * <p>
 * [
 * {
 * "executableCode": {
 * "language": "PYTHON",
 * "code": "print(\"TOOL_NAME: MyTool\")"
 * }
 * }
 * ]
 * <p>
 * [
 * {
 * "text": "**Understanding the Pie**\n\nI've been breaking down the initial constraints, noting the absence of 'a' and 'e'. It's a classic heterogram challenge, and I'm focusing on the implications. My initial thoughts involve the palette of available words without those two vowels, and how that limits the whole sentence, like a word puzzle. I am beginning to assess my options regarding this challenge.\n\n\n**Considering Word Choices**\n\nNow I'm diving deep into vocabulary selection, and have been brainstorming about the mood - cozy aesthetic. The \"pie\" focus leads me to concepts like \"warm,\" \"sweet,\" and \"filling\" as promising adjectives. I'm now exploring more options. My emphasis is on finding words that create appealing images and avoid those forbidden vowels, and I'm generating a list of candidates for the final poem, juggling options for imagery.\n\n\n**Refining Word Choices**\n\nI've been honing the details, playing with synonyms to maintain the cozy aesthetic. Considering options like \"warm blustery days\" and \"buttery crust forms the base\" has proved fruitful. I'm testing whether those phrases work well and seeking poetic synonyms to sidestep the forbidden vowels. Finally, I'm setting up placeholders for the poem structure, seeking to complete a draft to work with.\n\n\n**Assembling the Poem**\n\nI've been meticulously constructing the poem's framework, ensuring each of the five lines adhere to the pattern. My current efforts focus on amalgamating the adjectives, noun phrases, and verbs into coherent lines. I'm actively refining and double-checking each word against the initial constraint of 'a' and 'e' exclusion. I envision each line as a piece of a delicious puzzle, fitting together to paint a picture of warmest pie.\n\n\n**Polishing the Lyrics**\n\nI've just finished the initial draft. Now, I'm immersed in fine-tuning. I'm scrutinizing every word, double-checking for those forbidden vowels. I'm testing different imagery and verbs, aiming for an appealing and poetic tone. My focus is now on ensuring each line flows naturally.\n\n\n**Composing the Final Piece**\n\nThe revisions are underway, and I'm currently focused on refining phrases. I'm now honing in on those specific moments, aiming for both evocative imagery and an appealing cadence. I've ensured I've avoided \"a\" and \"e\" in all iterations. The process is iterative, and the emphasis is now on the final polishing stages, considering all the lines individually.\n\n\n**Crafting Initial Verses**\n\nI'm now in the thick of it, drafting out the first few lines. I'm aiming to create a flowing rhyme, using my chosen words to construct the poem, keeping within the heterogram constraint. Currently focused on a \"crust\" and \"cinnamon\" aesthetic.\n\n\n</thinking>\n\nHiding hot chips within, blowing warm breezes, offers sweet comfort.\n\nThis heterogram combines cherry, rhubarb, peach, and blueberry, sweet compote filling beautifully.\n\nRich cinnamon cream, plums, spring fruits, toasting sugar and buttering crust join.\n\nNothing onion; no rye, honey, crumbles greet the crisp, sweet, and golden delight.\n\nSavory spice and sweet bites include almond nougat with marzipan, pastry, and tart brown sugar pieces alon.",
 * "thought": true
 * }
 * ]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VPart(
    // Indicates if the part is thought from the model.
    Boolean thought,

    // An opaque signature for the thought so it can be reused in subsequent requests.
    // Base 64 String
    String thoughtSignature,

    // Inline text.
    String text,

    // Inline media bytes.
    VBlob inlineData,

    // URI based data.
    VFileData fileData,

    // A predicted function call returned from the model.
    // that contains a string representing the functioncall.foo_declaration.name with the parameters and their values.
    VFunctionCall functionCall,

    // The result output from a `functionCall` that contains a string representing the functionDeclaration.name and a structured JSON object containing any output from the function call. It is used as context for the model.
    VFunctionResponse functionResponse,

    // Metadata describes the input video content.
    VVideoMetadata videoMetadata

) {

  /**
   * Within a VPart, any field absent from the JSON stays null, so each one is checked before use.
   * thought is a Boolean and may be null rather than false. Unknown fields are ignored here and in
   * every nested part type. In VBlob, data holds base64 text, not decoded bytes, so callers decode
   * it themselves, and large media is held in memory as a String.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VBlob(
      // The IANA standard MIME type of the source data. Examples: - image/png - image/jpeg If an unsupported MIME type is provided, an error will be returned. For a complete list of supported types, see Supported file formats.
      String mimeType,

      // Required. Raw bytes for media formats. A base64-encoded string.
      String data

  ) {}

  /**
   * Refers to media by URI instead of embedding it. mimeType is null when the response omits it.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VFileData(
      // Optional. The IANA standard MIME type of the source data.
      String mimeType,

      // Required. URI.
      String fileUri
  ) {}

  /**
   * args is parsed into Map<String, Object> using Jackson defaults. Nested JSON objects become
   * maps, arrays become lists, and numbers become boxed numeric types, so callers check types
   * before casting. args is null when the call carries no parameters.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VFunctionCall(
      // Required. The name of the function to call.
      String name,

      // Optional. The function parameters and values in JSON object format. See FunctionDeclaration.parameters for parameter details.
      Map<String, Object> args

  ) {}

  /**
   * Same shape as a function call but carries the result. response uses the same generic Map
   * typing as VFunctionCall.args, so its values need the same type checks.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VFunctionResponse(
      // Required. The name of the function to call.
      String name,

      // Required. The function response in JSON object format. Use key `output` to specify function output and use key `error` to specify error details (if any). If `output` and `error` keys are not specified, then whole `response` is treated as function output.
      Map<String, Object> response
  ) {}

  /**
   * Offsets are kept as the strings received, and callers parse them into durations themselves.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public record VVideoMetadata(
      // Optional. The start offset of the video.
      String startOffset,

      // Optional. The end offset of the video.
      String endOffset
  ) {}

}
