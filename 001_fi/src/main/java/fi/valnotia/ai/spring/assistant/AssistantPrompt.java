/*
 * Holds the settings for creating an assistant: model, optional timeout, free-form parameters,
 * name, description, instructions, tools, file and vector store ids, and metadata. Instances come
 * from the mutable Builder, whose collection fields start empty, so builder-made records never
 * carry null collections. withFilesAndStores derives a new record by copying every component into
 * a fresh builder through asBuilder and then replacing just the two id lists.
 */
package fi.valnotia.ai.spring.assistant;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.prompt.Prompt;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public record AssistantPrompt(
    Model<AssistantApi> model,
    Optional<Duration> timeout,
    Map<String, Object> parameters,
    String name,
    String description,
    String instructions,
    List<OTool> tools,
    @JsonProperty("file_ids") List<String> fileIds,
    List<String> vectorStoreIds,
    Map<String, String> metadata) implements Prompt {

    public static Builder builder(Model<AssistantApi> model) {
        return new Builder(model);
    }

    /**
     * Returns a new record and leaves this one unchanged. Both lists replace the copied ones
     * rather than extend them, so callers pass the complete current lists each time. Neither
     * argument may be null, since addAll is used on them.
     */
    public AssistantPrompt withFilesAndStores(
        final List<String> fileIds,
        final List<String> vectorStoreIds) {
        return asBuilder()
            .setFileIds(fileIds)
            .setVectorStoreIds(vectorStoreIds)
            .build();
    }

    /**
     * Copies every component into a new builder. A record made through its canonical constructor
     * with a null collection would make the putAll or addAll calls here throw
     * NullPointerException. An empty timeout becomes null, which setTimeout turns back into an
     * empty Optional.
     */
    private Builder asBuilder() {
        final var result = builder(model);
        result.setTimeout(timeout().orElse(null));
        result.addParameters(parameters);
        result.setName(name);
        result.setDescription(description);
        result.setInstructions(instructions);
        result.addTools(tools);
        result.addFileIds(fileIds);
        result.addVectorStoreIds(vectorStoreIds);
        result.addMetadatas(metadata);
        return result;
    }

    /**
     * Serialized under the JSON name file_ids rather than the component name.
     */
    @JsonProperty("file_ids")
    public List<String> fileIds() {
        return fileIds;
    }

    public static class Builder {
        private final Model<AssistantApi> model;
        private Optional<Duration> timeout = Optional.empty();
        /**
         * Insertion-ordered maps keep parameters and metadata in the order they were set; setting
         * an existing key again replaces its value in place.
         */
        private final Map<String, Object> parameters = new LinkedHashMap<>();
        private String name;
        private String description;
        private String instructions;
        private final List<OTool> tools = new ArrayList<>();
        private final List<String> fileIds = new ArrayList<>();
        private final List<String> vectorStoreIds = new ArrayList<>();
        private final Map<String, String> metadata = new LinkedHashMap<>();

        private Builder(final Model<AssistantApi> model) {
            this.model = model;
        }

        public Builder setTimeout(final Duration timeout) {
            // A null duration clears the timeout instead of storing null.
            this.timeout = Optional.ofNullable(timeout);
            return this;
        }

        public Builder setParameter(final String key, final Object value) {
            parameters.put(key, value);
            return this;
        }

        public Builder addParameters(final Map<String, Object> parameters) {
            this.parameters.putAll(parameters);
            return this;
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(final String description) {
            this.description = description;
            return this;
        }

        public Builder setInstructions(final String instructions) {
            this.instructions = instructions;
            return this;
        }

        public Builder addTool(final OTool tool) {
            tools.add(tool);
            return this;
        }

        public Builder addTools(final List<OTool> tools) {
            this.tools.addAll(tools);
            return this;
        }

        /**
         * Appends to any ids already present, while setFileIds below clears them first, so
         * addFileIds(["a"]) followed by setFileIds(["b"]) leaves just ["b"].
         */
        public Builder addFileIds(final List<String> fileIds) {
            this.fileIds.addAll(fileIds);
            return this;
        }

        public Builder setFileIds(final List<String> fileIds) {
            this.fileIds.clear();
            this.fileIds.addAll(fileIds);
            return this;
        }

        /**
         * Appends in the same way, while setVectorStoreIds clears first.
         */
        public Builder addVectorStoreIds(final List<String> vectorStoreIds) {
            this.vectorStoreIds.addAll(vectorStoreIds);
            return this;
        }

        public Builder setVectorStoreIds(final List<String> vectorStoreIds) {
            this.vectorStoreIds.clear();
            this.vectorStoreIds.addAll(vectorStoreIds);
            return this;
        }

        public Builder addMetadata(final String key, final String value) {
            metadata.put(key, value);
            return this;
        }

        public Builder addMetadatas(final Map<String, String> metadata) {
            this.metadata.putAll(metadata);
            return this;
        }

        public AssistantPrompt build() {
            return new AssistantPrompt(
                model,
                timeout,
                new LinkedHashMap<>(parameters),
                name,
                description,
                instructions,
                tools,
                fileIds,
                vectorStoreIds,
                metadata);
        }

    }

}
