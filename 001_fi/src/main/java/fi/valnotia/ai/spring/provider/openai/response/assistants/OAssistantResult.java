/*
 * Jackson record for an assistant: its identity, model, instructions, tools, file ids and
 * metadata. Unknown JSON properties are ignored, snake_case keys map through @JsonProperty, and a
 * missing key leaves its field null.
 */
package fi.valnotia.ai.spring.provider.openai.response.assistants;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public record OAssistantResult(String id,
                               String object,
                               @JsonProperty("created_at") Long createdAt,
                               String name,
                               String description,
                               String model,
                               String instructions,
                               List<OTool> tools,
                               @JsonProperty("file_ids") List<String> fileIds,
                               Map<String, String> metadata) {

}
