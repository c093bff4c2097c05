/*
 * Per-status file counts of a vector store; JSON in_progress binds to inProgress.
 */
package fi.valnotia.ai.spring.provider.openai.response.vectors;

import com.fasterxml.jackson.annotation.JsonProperty;

public record OFileCounts(@JsonProperty("in_progress") Integer inProgress, Integer completed, Integer cancelled, Integer failed, Integer total) {
}
