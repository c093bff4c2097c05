/*
 * Holds one batch result line: its key, its status and the raw response object.
 */
package fi.valnotia.ai.spring.provider.vertexai.response;

import tools.jackson.databind.node.ObjectNode;

public record VBatchApiResultJsonLine(
    String key,
    String status,
    ObjectNode response) {

}
