/*
 * Carries what is needed to fetch an assistant's next messages on a thread: thread and assistant
 * ids, provider, an optional beforeId, parameters and tools. OpenAiAssistant fills it through the
 * Builder on each ask, with beforeId taken from the message id recorded by the previous completed
 * response.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record NextMessagesPrompt(
    String threadId,
    String assistantId,
    String providerId,
    String beforeId,
    Map<String, Object> parameters,
    List<OTool> tools) implements Prompt {

    public static Builder builder(final String threadId, final String assistantId) {
        return new Builder(threadId, assistantId);
    }

    public static class Builder {
        private final String threadId;
        private final String assistantId;
        private String providerId;
        private String beforeId;
        /**
         * Parameters keep insertion order; OpenAiAssistant sets stream here.
         */
        private Map<String, Object> parameters = new LinkedHashMap<>();
        /**
         * No builder method adds tools, so builder-made prompts always carry an empty tool list.
         */
        private final List<OTool> tools = new ArrayList<>();

        private Builder(final String threadId, final String assistantId) {
            this.threadId = threadId;
            this.assistantId = assistantId;
        }

        public Builder setParameter(final String key, final Object value) {
            parameters.put(key, value);
            return this;
        }

        public Builder setProvider(final String provider) {
            this.providerId = provider;
            return this;
        }

        /**
         * Null on the first ask of a thread, before any earlier response has completed.
         */
        public Builder setBeforeId(final String beforeId) {
            this.beforeId = beforeId;
            return this;
        }

        public NextMessagesPrompt build() {
            return new NextMessagesPrompt(
                threadId,
                assistantId,
                providerId,
                beforeId,
                parameters,
                tools);
        }

    }

}
