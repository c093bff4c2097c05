/*
 * Reads each item of a Responses API output array into one of three records, picked by the item's
 * type field: message content, a function call, or a reasoning summary.
 */
package fi.valnotia.ai.spring.provider.openai.response.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    // A new output item kind needs both a record below and a name entry here before it can be
    // deserialized.
    @JsonSubTypes.Type(value = ROutputItem.OContentOutputItem.class, name = "message"),
    @JsonSubTypes.Type(value = ROutputItem.OFunctionCallOutputItem.class, name = "function_call"),
    @JsonSubTypes.Type(value = ROutputItem.OReasoningOutputItem.class, name = "reasoning")
})
public interface ROutputItem {

  record OContentOutputItem(

      List<OContentOutputContent> content

  ) implements ROutputItem {

    public record OContentOutputContent(
        String type,
        String text,
        String refusal) {
    }

  }

  // call_id maps onto callId; arguments stays a raw JSON string.
  record OFunctionCallOutputItem(

      String name,

      @JsonProperty("call_id")
      String callId,

      String arguments

  ) implements ROutputItem {
  }

  record OReasoningOutputItem(

      List<OReasoningSummary> summary

  ) implements ROutputItem {

    public record OReasoningSummary(
        String text) {
    }

  }

}
