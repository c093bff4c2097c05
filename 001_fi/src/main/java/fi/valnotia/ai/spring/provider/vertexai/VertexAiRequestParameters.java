/*
 * Names of the prompt properties that VertexAiRequestGenerator reads to fill generationConfig and
 * to add built-in tools.
 */
package fi.valnotia.ai.spring.provider.vertexai;

public final class VertexAiRequestParameters {

    /**
     * Read as a comma-separated string and written as a JSON array under this same name.
     */
    public static final String STOP_SEQUENCES = "stopSequences";

    public static final String PRESENCE_PENALTY = "presencePenalty";
    public static final String FREQUENCY_PENALTY = "frequencyPenalty";
    public static final String SEED = "seed";

    /**
     * Setting only a budget also turns includeThoughts on unless INCLUDE_THOUGHTS says otherwise.
     */
    public static final String THINKING_BUDGET = "thinkingBudget";
    public static final String INCLUDE_THOUGHTS = "includeThoughts";


    /**
     * Also comma-separated and written as an array under this same name.
     */
    public static final String RESPONSE_MODALITIES = "responseModalities";
    /**
     * Sent nested as imageOutputOptions.mimeType; the next two keys are sent under their own names
     * directly in imageConfig.
     */
    public static final String IMAGE_OUTPUT_MIME_TYPE = "imageOutputMimeType";
    public static final String IMAGE_OUTPUT_ASPECT_RATIO = "aspectRatio";
    public static final String IMAGE_OUTPUT_SIZE = "imageSize";

    //<editor-fold desc="Deprecated google search tool v1">
    @Deprecated public static final String GEMINI_1_SEARCH_ENABLED = "gemini-1.5-search-enabled";
    /**
     * Upper-cased and parsed as a search tool mode, falling back to MODE_DYNAMIC.
     */
    @Deprecated public static final String GEMINI_1_SEARCH_MODE = "gemini-1.5-search-mode";
    @Deprecated public static final String GEMINI_1_SEARCH_DYNAMIC_THRESHOLD = "gemini-1.5-search-dynamic-threshold";
    //</editor-fold>

    //<editor-fold desc="Deprecated google search tool v2">
    @Deprecated public static final String GEMINI_2_SEARCH_ENABLED = "gemini-2-search-enabled";
    //</editor-fold>

    //<editor-fold desc="Deprecated code execution tool">
    @Deprecated public static final String GEMINI_CODE_EXEC_ENABLED = "gemini-code-execution-enabled";
    //</editor-fold>

    private VertexAiRequestParameters() {
        // Static constants only
    }

}
