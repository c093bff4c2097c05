/*
 * Record for a run of an assistant on a thread: run, thread and assistant ids, status, timestamps,
 * model, instructions, tools, file ids and token usage. Snake_case keys map through @JsonProperty.
 * It has no ignoreUnknown annotation, so unknown keys are handled as the ObjectMapper is
 * configured.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.provider.openai.response.OUsage;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.util.List;

public record ORunThread(String id,
                         String object,
                         @JsonProperty("created_at") Long createdAt,
                         @JsonProperty("thread_id") String threadId,
                         @JsonProperty("assistant_id") String assistantId,
                         String status,
                         @JsonProperty("completed_at") Long completedAt,
                         String model,
                         String instructions,
                         List<OTool> tools,
                         @JsonProperty("file_ids") List<String> fileIds,
                         OUsage usage) {
}
