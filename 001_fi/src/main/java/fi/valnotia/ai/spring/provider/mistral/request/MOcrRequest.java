/*
 * Builds the OCR request body for one image or file content. Optional settings come from prompt
 * properties and stay null when unset, so NON_NULL inclusion leaves them out of the JSON. The
 * document is sent inline as a base64 data URL, placed under image_url or document_url depending
 * on the content type.
 */
package fi.valnotia.ai.spring.provider.mistral.request;

import static fi.valnotia.ai.spring.provider.mistral.MistralOcrRequestParameters.EXTRACT_FOOTER;
import static fi.valnotia.ai.spring.provider.mistral.MistralOcrRequestParameters.EXTRACT_HEADER;
import static fi.valnotia.ai.spring.provider.mistral.MistralOcrRequestParameters.INCLUDE_IMAGE_BASE64;
import static fi.valnotia.ai.spring.provider.mistral.MistralOcrRequestParameters.TABLE_FORMAT;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.FileContent;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.file.AiFile;

import java.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record MOcrRequest(String model, OcrDocument document, @JsonProperty("table_format") String tableFormat, @JsonProperty("extract_header") Boolean extractHeader, @JsonProperty("extract_footer") Boolean extractFooter, @JsonProperty("include_image_base64") Boolean includeImageBase64) {

	public static MOcrRequest of(ChatPrompt prompt, MessageContent content) {
		// The value is trimmed and lower-cased, and blank or inline values become null, so no
		// table_format is sent. For example, " HTML " becomes html, while "Inline" is dropped.
		String tableFormat = prompt.getStringProperty(TABLE_FORMAT).map(String::trim).filter(value -> !value.isBlank()).map(String::toLowerCase).filter(val -> !"inline".equals(val)).orElse(null);
		Boolean includeImageBase64 = prompt.getBooleanProperty(INCLUDE_IMAGE_BASE64).orElse(null);
		return new MOcrRequest(
			prompt.model().name(),
			OcrDocument.of(content),
			tableFormat,
			prompt.getBooleanProperty(EXTRACT_HEADER).orElse(null),
			prompt.getBooleanProperty(EXTRACT_FOOTER).orElse(null),
			includeImageBase64
		);
	}

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public record OcrDocument(String type, @JsonProperty("image_url") String imageUrl, @JsonProperty("document_url") String documentUrl) {

		/**
		 * Any other content type throws IllegalArgumentException. MistralOcrService.process
		 * catches this and turns it into a placeholder response.
		 */
		private static OcrDocument of(MessageContent content) {
			if (content instanceof ImageContent imageContent) {
				return new OcrDocument("image_url", toUrl(imageContent.getData()), null);
			} else if (content instanceof FileContent fileContent) {
				return new OcrDocument("document_url", null, toUrl(fileContent.getData()));
			} else {
				throw new IllegalArgumentException("Mistral OCR request supports only ImageContent or FileContent types");
			}
		}

		private static String toUrl(AiFile file) {
			// Encodes the whole file in memory. For example, MIME type image/png with bytes 1, 2,
			// 3 gives data:image/png;base64,AQID.
			return "data:" + file.mimeType() + ";base64," + Base64.getEncoder().encodeToString(file.data());
		}
	}
}
