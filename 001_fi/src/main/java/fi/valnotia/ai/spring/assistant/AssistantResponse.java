/*
 * Exposes an assistant reply: its final message, a result state and success flag, and subscribers
 * that receive its content.
 */
package fi.valnotia.ai.spring.assistant;

import fi.valnotia.ai.spring.AssistantContentSubscriber;
import fi.valnotia.ai.spring.chat.prompt.Message;

import java.util.Optional;

public interface AssistantResponse {

    Optional<Message> getMessage();

    void addSubscriber(AssistantContentSubscriber subscriber);

    String getResultState();

    boolean isSuccess();

}
