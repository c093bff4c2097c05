package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.discriminated.TypeId;

/**
 * Event representing an AI assistant response during chat processing.
 *
 * <p>Contains the assistant's message and the current state of the assistant
 * processing.</p>
 *
 * @param message the assistant's response message, may be null during running
 * @param state the current state of the assistant processing
 */
@TypeId("assistant")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record AssistantEvent(String message, AssistantEventState state) implements ConversationEvent {
  /**
   * The state of the assistant during chat processing.
   */
  public enum AssistantEventState {
    /** The assistant is actively processing the request. */
    RUNNING,
    /** The assistant has completed processing and produced a response. */
    DONE,
    /** An error occurred during assistant processing. */
    ERROR
  }

  /**
   * Creates an assistant event in running state.
   *
   * @param message accumulated assistant message so far (may be null)
   * @return assistant event in running state
   */
  public static AssistantEvent running(String message) {
    // The message may be partial, accumulated text or null. NON_NULL leaves a null message out of
    // the JSON.
    return new AssistantEvent(message, AssistantEventState.RUNNING);
  }

  /**
   * Creates an assistant event in done state.
   *
   * @param message final assistant response
   * @return assistant event in done state
   */
  public static AssistantEvent done(String message) {
    return new AssistantEvent(message, AssistantEventState.DONE);
  }

  /**
   * Creates an assistant event in error state.
   *
   * @param message the error message
   * @return assistant event in error state
   */
  public static AssistantEvent error(String message) {
    // There is no separate error field, so the error text travels in the message field.
    return new AssistantEvent(message, AssistantEventState.ERROR);
  }

}
