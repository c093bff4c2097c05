package fi.valnotia.ai.spring.provider.openai.function;

import fi.valnotia.ai.spring.chat.function.BuiltInFunction;

/**
 * Responses API functions that are supported natively by OpenAI
 * without requiring custom code from the users of this library.
 */
public interface ResponsesApiBuiltInFunction extends BuiltInFunction {

	/**
	 * @return Type of the native function, e.g. "code_interpreter" or "mcp"
	 */
	String getType();
	
	/**
	 * This returns the serialized function description, as it should be sent to the Responses API.
	 */
	String getResponsesApiJson();
}
