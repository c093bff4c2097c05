package fi.valnotia.ai.spring.provider.perplexity;

/**
 * Parameters needed to request responses from Perplexity Api
 */
public final class PerplexityRequestParameters {
    /**
     * The maximum number of completion tokens returned by the API.
     * The total number of tokens requested in max_tokens plus the number of prompt tokens sent in messages must not exceed the context window token limit of model requested.
     * If left unspecified, then the model will generate tokens until either it reaches its stop token or the end of its context window.
     */
    public static final String MAX_TOKENS = "max_tokens";

    /**
     * The amount of randomness in the response, valued between 0 inclusive and 2 exclusive. Higher values are more random, and lower values are more deterministic.
     */
    public static final String TEMPERATURE = "temperature";
    /**
     * The nucleus sampling threshold, valued between 0 and 1 inclusive. For each subsequent token, the model considers the results of the tokens with top_p probability mass. We recommend either altering temperature or top_p but not both.
     */
    public static final String TOP_P = "top_p";
    /**
     * Determines whether or not a request to an online model should return citations.
     */
    public static final String RETURN_CITATIONS = "return_citations";
    /**
     * Given a list of domains, limit the citations used by the online modelUsed to limit the scope of what online model can search
     */
    public static final String SEARCH_DOMAIN_FILTER = "search_domain_filter";
    /**
     * Determines whether or not a request to an online model should return images.
     */
    public static final String RETURN_IMAGES = "return_images";
    /**
     * Determines whether or not a request to an online model should return related questions.
     */
    public static final String RETURN_RELATED_QUESTIONS = "return_related_questions";
    /**
     * When set to hour, results for searches will come from only the past hour. When set to day, results from the past hour will be cut out, thereby including anything published in the past 24 hours. When set to week and month, searches will be differentiated accordingly.
     */
    public static final String SEARCH_RECENCY_FILTER = "search_recency_filter"; // [ hour, day, week, month ]
    /**
     * The number of tokens to keep for highest top-k filtering, specified as an integer between 0 and 2048 inclusive. If set to 0, top-k filtering is disabled. We recommend either altering top_k or top_p but not both.
     */
    public static final String TOP_K = "top_k";
    /**
     * If set to true, the model response data will be streamed to the client as it is generated using server-sent events.
     */
    public static final String STREAM = "stream";
    /**
     * A value between -2.0 and 2.0. Positive values penalize new tokens based on whether they appear in the text so far, increasing the model's likelihood to talk about new topics.
     */
    public static final String PRESENCE_PENALTY = "presence_penalty";
    /**
     * A value between -2.0 and 2.0. Positive values penalize new tokens based on their existing frequency in the text so far, decreasing the model's likelihood to repeat the same line verbatim.
     */
    public static final String FREQUENCY_PENALTY = "frequency_penalty";

    /**
     * This class holds only constants and is not meant to be instantiated. Each value is both the
     * prompt property name read by PerplexityRequestGenerator and the JSON key written into the
     * request body. STREAM is also read by PerplexityService to choose between streaming and
     * non-streaming handling.
     */
    private PerplexityRequestParameters() {
    }
}
