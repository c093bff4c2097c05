package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A prompt sent to the Open AI Run API
 */
public record RunThreadPrompt(String threadId,
                              String assistantId,
                              String providerId,
                              Map<String, Object> parameters,
                              List<OTool> tools) {
  /**
   * Creates a new builder for the provided thread ID and assistant ID.
   *
   * @param threadId    Thread id
   * @param assistantId Assistant id
   * @return Builder
   */
  public static Builder builder(String threadId, String assistantId) {
    return new Builder(threadId, assistantId);
  }

  /**
   * Builder for building {@link RunThreadPrompt}
   */
  public static class Builder {
    private final String threadId;
    private final String assistantId;
    private String providerId;
    /**
     * Insertion order is kept; setting an existing key again replaces its value but keeps its
     * first position.
     */
    private Map<String, Object> parameters = new LinkedHashMap<>();
    /**
     * Nothing in this builder adds tools, so built prompts get an empty list.
     */
    private final List<OTool> tools = new ArrayList<>();

    private Builder(String threadId, String assistantId) {
      this.threadId = threadId;
      this.assistantId = assistantId;
    }

    public Builder setParameter(String key, Object value) {
      this.parameters.put(key, value);
      return this;
    }

    public Builder setProvider(String provider) {
      this.providerId = provider;
      return this;
    }

    public RunThreadPrompt build() {
      // The record receives a copy of the parameters, so setParameter calls made after build do
      // not show up in prompts already built.
      return new RunThreadPrompt(threadId, assistantId, providerId, new LinkedHashMap<>(parameters), tools);
    }

  }

  /**
   * Returns the {@link String} version of the property with the specified name.
   */
  public Optional<String> getStringProperty(String name) {
    return Optional.ofNullable(this.parameters.get(name)).map(Object::toString);
  }

  public Optional<Boolean> getBooleanProperty(String name) {
    Object value = this.parameters.get(name);
    if (value instanceof Boolean) {
      return Optional.of((Boolean)value);
    } else if (value instanceof String) {
      // Any string other than "true" in any letter case, including "yes" or "1", yields false
      // rather than empty.
      return Optional.of((String)value).map(v -> "true".equalsIgnoreCase(v));
    } else {
      // Absent keys and non-Boolean, non-String values such as the number 1 yield empty.
      return Optional.empty();
    }
  }

}
