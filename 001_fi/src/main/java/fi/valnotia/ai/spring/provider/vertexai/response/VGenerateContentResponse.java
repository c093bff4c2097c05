package fi.valnotia.ai.spring.provider.vertexai.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Response JSON schema
 * https://docs.cloud.google.com/vertex-ai/generative-ai/docs/reference/rest/v1/projects.locations.publishers.models/generateContent#generatecontentresponse
 * <p>
 * {
 * "candidates": [
 * {
 * "content": {
 * "parts": [
 * {
 * "text": "\"What did one plate say to the other plate? Dinner is on me!\""
 * }
 * ],
 * "role": "model"
 * },
 * "finishReason": "STOP",
 * "avgLogprobs": -0.1607022712344298
 * }
 * ],
 * "usageMetadata": {
 * "promptTokenCount": 6,
 * "candidatesTokenCount": 20,
 * "totalTokenCount": 26,
 * "promptTokensDetails": [
 * {
 * "modality": "TEXT",
 * "tokenCount": 6
 * }
 * ],
 * "candidatesTokensDetails": [
 * {
 * "modality": "TEXT",
 * "tokenCount": 20
 * }
 * ]
 * },
 * "modelVersion": "gemini-2.5-flash",
 * "createTime": "2025-10-04T05:10:54.861860Z",
 * "responseId": ""OOLeaJPiHZnlmNAP2-vQ4Ak""
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record VGenerateContentResponse(
    List<VCandidate> candidates,
    String modelVersion,
    String responseId,
    VUsageMetadata usageMetadata
) {

}
