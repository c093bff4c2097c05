/*
 * Wire names for OpenAI request parameters. Each constant serves two roles: the key under which a
 * prompt's optional property is looked up, and the JSON property or multipart field name the value
 * is written under. Renaming a value therefore changes both the lookup and the request.
 */
package fi.valnotia.ai.spring.provider.openai;

public final class OpenAiRequestParameters {

    public static final String ADDITIONAL_INSTRUCTIONS = "additional_instructions";
    /**
     * The count of results goes out under the short wire name 'n', which both the JSON image body
     * and the multipart variation form use.
     */
    public static final String COUNT = "n";
    public static final String FREQUENCY_PENALTY = "frequency_penalty";
    public static final String INSTRUCTIONS = "instructions";
    public static final String MAX_TOKENS = "max_tokens";
    public static final String MODEL = "model";
    public static final String PRESENCE_PENALTY = "presence_penalty";
    public static final String QUALITY = "quality";
    public static final String REASONING_EFFORT = "reasoning_effort";
    public static final String RESPONSE_FORMAT = "response_format";
    public static final String STREAM = "stream";
    public static final String TEMPERATURE = "temperature";
    public static final String TOOL_CHOICE = "tool_choice";
    public static final String TOP_P = "top_p";
    public static final String USER = "user";
    public static final String SIZE = "size";
    public static final String STYLE = "style";
    public static final String BACKGROUND = "background";
    public static final String MODERATION = "moderation";
    public static final String OUTPUT_FORMAT = "output_format";

    private OpenAiRequestParameters() {
        // Not used
    }
}
