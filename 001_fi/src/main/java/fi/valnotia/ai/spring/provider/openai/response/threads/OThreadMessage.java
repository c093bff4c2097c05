/*
 * Record for one message in a thread: its role, its thread, assistant and run ids, its status,
 * completion time and incomplete details, its content parts with annotated text, its metadata and
 * its file attachments. Snake_case keys map per component, and unknown keys are ignored so extra
 * fields don't break parsing.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OThreadMessage(String id,
                             String object,
                             @JsonProperty("created_at") Long createdAt,
                             @JsonProperty("thread_id") String threadId,
                             String status,
                             @JsonProperty("incomplete_details") OIncompletedDetails incompletedDetails,
                             @JsonProperty("completed_at") Long completedAt,
                             String role,
                             List<OMessageContent> content,
                             @JsonProperty("assistant_id") String assistantId,
                             @JsonProperty("run_id") String runId,
                             Map<String, String> metadata,
                             List<OAttachment> attachments) {

}
