/*
 * Holds the prompt property keys that MOcrRequest.of reads for the optional OCR settings; the
 * private constructor blocks instantiation.
 */
package fi.valnotia.ai.spring.provider.mistral;

public final class MistralOcrRequestParameters {

	public static final String TABLE_FORMAT = "table_format";
	public static final String EXTRACT_HEADER = "extract_header";
	public static final String EXTRACT_FOOTER = "extract_footer";
	public static final String INCLUDE_IMAGE_BASE64 = "include_image_base64";

	private MistralOcrRequestParameters() {}
}
