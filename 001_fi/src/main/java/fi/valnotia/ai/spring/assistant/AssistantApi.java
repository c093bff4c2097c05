/*
 * Declares an API able to build assistants from an assistant prompt.
 */
package fi.valnotia.ai.spring.assistant;

import fi.valnotia.ai.spring.Api;

public interface AssistantApi extends Api {

    Assistant createAssistant(AssistantPrompt prompt);

}
