/*
 * Represents a file part of a message, carrying its bytes inline as a base64 data URL together
 * with the file name. Audio and generic files both arrive through the two factories, which build
 * the same shape from their data.
 */
package fi.valnotia.ai.spring.provider.openai.request.input;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.content.AudioContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;

import java.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record RInputMessageFileContent(
        @JsonProperty("file_data") String fileData,
        String filename
) implements RInputMessageContent {

    public static RInputMessageFileContent of(AudioContent audioContent) {
        // The data URL is the MIME type followed by the base64 of every byte, built in memory. For
        // example, "application/pdf" with bytes 1, 2, 3 gives "data:application/pdf;base64,AQID".
        return new RInputMessageFileContent(
                "data:" + audioContent.getData().mimeType() + ";base64," + Base64.getEncoder().encodeToString(audioContent.getData().data()),
                audioContent.getData().fileName()
        );
    }

    public static RInputMessageFileContent of(FileContent fileContent) {
        // Same encoding as the audio factory; the file name is copied unchanged and, when null, is
        // omitted from the JSON.
        return new RInputMessageFileContent(
                "data:" + fileContent.getData().mimeType() + ";base64," + Base64.getEncoder().encodeToString(fileContent.getData().data()),
                fileContent.getData().fileName()
        );
    }
}
