/*
 * Record for a conversation thread: id, creation time, metadata, tools, and the file search and
 * code interpreter resources. Unknown keys are ignored, and the created_at component keeps its
 * snake_case name.
 */
package fi.valnotia.ai.spring.provider.openai.response.threads;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OThread(String id,
                      String object,
                      @JsonProperty("created_at") Long created_at,
                      Map<String, String> metadata,
                      List<OTool> tools,
                      @JsonProperty("tool_resources") OToolResources toolResources) {

}
