package fi.valnotia.ai.vaadin.cs.convert;

/**
 * Marker for flags passed to converters. Other enums can implement it alongside the standard
 * options.
 */
public interface ConversionOption {

	public enum StandardConversionOptions implements ConversionOption {
		/**
		 * <p>
		 * Whether files of type <code>pdf</code> should be passed to the AI model as
		 * direct file contents instead of converted text.
		 * </p>
		 */
		ALLOW_PDF_FILE_CONTENT,

		/**
		 * <p>
		 * Whether files of type <code>docx</code> should be converted to
		 * <code>md</code> content.
		 * </p>
		 */
		ALLOW_DOCX_AS_MD_CONTENT;
	}
}
