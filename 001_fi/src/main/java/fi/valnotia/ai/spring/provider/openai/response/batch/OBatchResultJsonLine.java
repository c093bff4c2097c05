/*
 * Holds one line of a batch result file, keeping the response body and error as untyped JSON
 * trees.
 */
package fi.valnotia.ai.spring.provider.openai.response.batch;

import tools.jackson.databind.node.ObjectNode;

public record OBatchResultJsonLine(

    String id,
    String custom_id,
    OBatchResponse response,
    ObjectNode error

) {

  public record OBatchResponse(

      String request_id,
      Integer status_code,
      ObjectNode body

  ) {
  }

}
