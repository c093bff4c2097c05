/*
 * Describes one model-requested function call and converts its argument data into a typed result
 * through a matching FunctionSpec.
 */
package fi.valnotia.ai.spring.chat;

import fi.valnotia.ai.spring.chat.function.FunctionSpec;
import fi.valnotia.ai.spring.json.JsonSpecException;

public interface FunctionCall {

	String getFunctionName();
	
	default <T> T toResult(FunctionSpec<T> that) {
		// Names must match exactly; a mismatch throws JsonSpecException before any parsing.
		if(!that.getFunctionName().equals(getFunctionName()))
			throw new JsonSpecException("Expected function %s, got %s", that.getFunctionName(), getFunctionName());
		
		return that.parse(getArgumentData());
	}
	
	String getArgumentData();
	
	String getToolCallId();
	
}
