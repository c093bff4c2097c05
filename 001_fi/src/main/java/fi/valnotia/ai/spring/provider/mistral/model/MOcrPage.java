/*
 * Maps one OCR page: its index, markdown, extracted images with corner coordinates, tables,
 * hyperlinks, header, footer and dimensions.
 */
package fi.valnotia.ai.spring.provider.mistral.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record MOcrPage(int index, String markdown, List<OcrImage> images, List<OcrTable> tables, List<String> hyperlinks, String header, String footer, PageDimensions dimensions) {

	/**
	 * The coordinates are primitive ints, so a missing value deserializes as 0 by default.
	 * imageAnnotation stays untyped as Object.
	 */
	public record OcrImage(String id, @JsonProperty("top_left_x") int topLeftX, @JsonProperty("top_left_y") int topLeftY, @JsonProperty("bottom_right_x") int bottomRightX, @JsonProperty("bottom_right_y") int bottomRightY, @JsonProperty("image_base64") String imageBase64, @JsonProperty("image_annotation") Object imageAnnotation) {}

	public record OcrTable(String id, String content, String format) {}

	public record PageDimensions(int dpi, int height, int width) {}
}
