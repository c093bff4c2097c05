package fi.valnotia.ai.spring.chat.event;

import com.fasterxml.jackson.annotation.JsonInclude;

import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.discriminated.TypeId;
import fi.valnotia.ai.spring.util.Json;

import java.util.Map;

/**
 * Event representing a tool (function) call by the AI assistant.
 *
 * <p>Captures the lifecycle of a skill invocation: running, done, or error. Contains the skill
 * name, tool call ID, arguments, result, and recursion depth for nested calls.</p>
 *
 * @param recursionDepth the nesting depth for recursive skill calls
 * @param name the skill/function name being called
 * @param toolCallId the tool call ID for matching with tool responses
 * @param state the current state of the skill execution
 * @param arguments the argument map for the function call
 * @param result the result object on completion, may be null
 */
@TypeId("skill")
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SkillEvent(int recursionDepth, String name, String toolCallId, SkillEventState state,
    Map<String, Object> arguments, Object result) implements ChatEvent {
  /**
   * The state of a skill execution.
   */
  public enum SkillEventState {
    /** The skill is currently running. */
    RUNNING,
    /** The skill has completed successfully. */
    DONE,
    /** The skill encountered an error. */
    ERROR
  }

  /**
   * Converts this skill event to a tool result content for message history.
   *
   * <p>String results are used as is, other results are serialized to JSON and a missing
   * result is replaced by the state name.</p>
   *
   * @return tool result content for inclusion in conversation messages
   */
  public ToolResultContent toToolResult() {
    return MessageContent.toolResult(toolCallId, toToolResultContent());
  }

  /**
   * Converts the skill result to a string representation.
   *
   * @return string representation of the result
   */
  private String toToolResultContent() {
    // With no result, the state name is used, e.g. "DONE" or "ERROR", so the tool message is never
    // empty.
    if (result == null) {
      return state.toString();
    }
    // Strings pass through unchanged. JSON-encoding them would add quotes, so ok would become
    // "ok".
    if (result instanceof String s) {
      return s;
    }
    return Json.JSON_MAPPER.writeValueAsString(result);
  }

  /**
   * Returns the result cast to the expected type.
   *
   * @param <T> expected result type
   * @param type expected result class
   * @return result cast to requested type
   * @throws IllegalStateException if result is null or of different type
   */
  public <T> T resultAs(Class<T> type) {
    if (result == null) {
      throw new IllegalStateException("Skill event result is null");
    }
    // isInstance accepts subclasses. A primitive class such as int.class never matches a boxed
    // result.
    if (!type.isInstance(result)) {
      throw new IllegalStateException(
          "Expected result type %s but got %s".formatted(type.getName(), result.getClass().getName()));
    }
    return type.cast(result);
  }

  /**
   * Returns the result cast to the expected type.
   *
   * @param <T> expected result type
   * @param type expected result class
   * @return result cast to requested type
   */
  public <T> T getResult(Class<T> type) {
    // Same as resultAs() and throws the same IllegalStateException.
    return resultAs(type);
  }

  /**
   * Converts this skill event to a {@link FunctionCall} implementation.
   *
   * @return function call view of this skill event
   */
  public FunctionCall toFunctionCall() {
    // A null argument map becomes empty, so getArgumentData() returns "{}" instead of "null".
    Map<String, Object> resolvedArguments = arguments == null ? Map.of() : arguments;
    return new FunctionCall() {
      @Override
      public String getFunctionName() {
        return name;
      }

      @Override
      public String getArgumentData() {
        // The arguments are serialized again on each call, not cached.
        return Json.JSON_MAPPER.writeValueAsString(resolvedArguments);
      }

      @Override
      public String getToolCallId() {
        return toolCallId;
      }
    };
  }
}
