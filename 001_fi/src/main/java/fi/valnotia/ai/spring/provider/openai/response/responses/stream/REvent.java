/*
 * Deserializes events read from a responses stream: Jackson reads the "type" property and picks
 * the record whose registered name matches, and unknown fields on any event are ignored.
 */
package fi.valnotia.ai.spring.provider.openai.response.responses.stream;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Holds information about a different events that can be received from a responses stream
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Output text deltas and refusal deltas both map to ROutputTextDelta, which has no type
        // field, so code that checks only the Java type cannot tell them apart. A type name not
        // listed here is not mapped to any record.
        @JsonSubTypes.Type(value = ROutputItemAdded.class, name = "response.output_item.added"),
        @JsonSubTypes.Type(value = ROutputItemDone.class, name = "response.output_item.done"),
        @JsonSubTypes.Type(value = ROutputTextDelta.class, name = "response.output_text.delta"),
        @JsonSubTypes.Type(value = ROutputTextDelta.class, name = "response.refusal.delta"),
        @JsonSubTypes.Type(value = RFunctionCallArgumentsDone.class, name = "response.function_call_arguments.done"),
        @JsonSubTypes.Type(value = RReasoningSummaryTextDelta.class, name = "response.reasoning_summary_text.delta"),
        @JsonSubTypes.Type(value = RFailed.class, name = "response.failed")
        , @JsonSubTypes.Type(value = RCompleted.class, name = "response.completed")
})
public interface REvent {
}
