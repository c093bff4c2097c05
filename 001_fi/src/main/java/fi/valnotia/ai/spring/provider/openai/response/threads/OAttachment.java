/*
 * File attached to a thread message, with the tools that may use it; file_id maps from snake_case.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.util.List;

public record OAttachment(@JsonProperty("file_id") String fileId,
                           List<OTool> tools) {

}
