/*
 * Represents an image part sent inline as a base64 data URL under image_url, together with a
 * detail level that serializes in lowercase.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;

import java.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RInputMessageImageContent(
        ImageDetail detail,
        @JsonProperty("image_url") String imageUrl
) implements RInputMessageContent {

    public enum ImageDetail {
        @JsonProperty("high") HIGH,
        @JsonProperty("low") LOW,
        @JsonProperty("auto") AUTO
    }

    public static RInputMessageImageContent of(ImageContent imageContent) {
        // This factory always sets AUTO, so HIGH and LOW appear only when the constructor is
        // called directly. The URL takes the form "data:<mime>;base64,<bytes>".
        return new RInputMessageImageContent(
                ImageDetail.AUTO,
                "data:" + imageContent.getData().mimeType() + ";base64," + Base64.getEncoder().encodeToString(imageContent.getData().data())
        );
    }
}
