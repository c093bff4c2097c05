package fi.valnotia.ai.spring.provider.anthropic;

/**
 * Keys for Anthropic-specific request parameters. The class holds only constants, so it cannot be
 * instantiated.
 */
public final class AntropicRequestParameters {

    /**
     * Maximum number of tokens for thinking
     */
    public static final String THINKING_TOKENS = "anthropic-thinking-tokens";

    /**
     * Thinking type
     */
    public static final String THINKING_TYPE = "anthropic-thinking-type";

    /**
     * Thinking display
     */
    public static final String THINKING_DISPLAY = "anthropic-thinking-display";

    /**
     * Output effort level
     */
    public static final String OUTPUT_EFFORT = "anthropic-output-effort";

    private AntropicRequestParameters() {

    }
}
