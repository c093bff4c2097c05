package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.chat.FunctionCall;

/**
 * Marker interface for OpenAI-specific representation of a function call.
 */
public interface OpenAiFunctionCall extends FunctionCall {
}
