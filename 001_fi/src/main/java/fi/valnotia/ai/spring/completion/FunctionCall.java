package fi.valnotia.ai.spring.completion;

import fi.valnotia.ai.spring.completion.function.FunctionSpec;

/**
 * Command function call made by an LLM.
 */
public interface FunctionCall {

    /**
     * @return The name of the function.
     */
    String getFunctionName();

    /**
     * @param functionSpec The specification of the expected result.
     * @return The function result parsed with functionSpec.
     * @param <T> The result object type.
     */
    <T> T toResult(FunctionSpec<T> functionSpec);

    /**
     * @return The function arguments as JSON.
     */
    String getArgumentData();

    /**
     * @return The number of tokens used by this function call.
     */
    int getTokenCount();

}
