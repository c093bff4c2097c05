package fi.valnotia.ai.spring.provider.openai;

/**
 * <p>Prompt property keys for the Responses API.</p>
 */
public final class ResponsesApiRequestParameters {

	/**
	 * Holds only constants; the private constructor blocks instantiation.
	 */
	private ResponsesApiRequestParameters() {}
	
	/**
	 * <p>Maximum allowed total number of built-in tool-calls Responses API is allowed to perform while responding.</p>
	 */
	public static final String MAX_TOOL_CALLS = "max_tool_calls";
	
	/**
	 * <p>Effort to use for reasoning.</p>
	 */
	public static final String REASONING_EFFORT = "reasoning_effort";
	
	/**
	 * <p>Level of detail of the model's reasoning summary.</p>
	 */
	public static final String REASONING_SUMMARY = "reasoning_summary";
	
}
