/*
 * Jackson maps each streamed Anthropic event to one record by its "type" field. message_start
 * carries the opening AMessage, content_block_start opens a block at an index, content_block_delta
 * adds to the block with that same index, and message_delta brings the closing stop fields and
 * usage.
 */
package fi.valnotia.ai.spring.provider.anthropic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One streamed event, chosen by its "type". Other events (ping, content_block_stop, message_stop)
 * read as null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Each name here must match the event's "type" value exactly; a type that is not listed
        // reads as null instead of failing.
        @JsonSubTypes.Type(value = AChatStreamingResponse.AMessageStart.class, name = "message_start"),
        @JsonSubTypes.Type(value = AChatStreamingResponse.AMessageDelta.class, name = "message_delta"),
        @JsonSubTypes.Type(value = AChatStreamingResponse.AContentBlockStart.class, name = "content_block_start"),
        @JsonSubTypes.Type(value = AChatStreamingResponse.AContentBlockDelta.class, name = "content_block_delta")
})
public sealed interface AChatStreamingResponse {

    @JsonIgnoreProperties(ignoreUnknown = true)
    record AMessageStart(AMessage message) implements AChatStreamingResponse {
    }

    /**
     * The delta holds the stop reason and sequence; the usage the output tokens so far.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record AMessageDelta(AMessage delta, AUsage usage) implements AChatStreamingResponse {
    }

    // The block may be text, thinking or tool_use; a tool_use block's input arrives afterwards as
    // input_json_delta pieces carrying the same index.
    @JsonIgnoreProperties(ignoreUnknown = true)
    record AContentBlockStart(int index, @JsonProperty("content_block") AContent contentBlock) implements AChatStreamingResponse {
    }

    // ignoreUnknown lets fields the api adds later be skipped without failing the whole event.
    @JsonIgnoreProperties(ignoreUnknown = true)
    record AContentBlockDelta(int index, AContent delta) implements AChatStreamingResponse {
    }
}
