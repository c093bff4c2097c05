package fi.valnotia.ai.spring;

import fi.valnotia.ai.spring.provider.openai.OpenAiAssistantResponse;

/**
 * Receives the content of an assistant response. Completion and error callbacks are optional.
 */
public interface AssistantContentSubscriber {

    void onContent(OpenAiAssistantResponse.AssistantContent content);

    default void onComplete(String result) {
        // Do nothing by default, as this is optional
    }

    default void onError(Throwable throwable) {
        // Do nothing by default, as this is optional
    }

}
