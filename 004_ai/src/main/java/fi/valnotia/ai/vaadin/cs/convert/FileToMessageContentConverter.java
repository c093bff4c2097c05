/*
 * Contract for turning one file into message content parts; callers pick a converter by lowercase
 * extension through supports.
 */
package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public interface FileToMessageContentConverter {

	default List<MessageContent> convert(Path path, ConversionOption... options) throws IOException {
		// Creates a temporary directory for this one conversion and closes it when convert returns
		// or throws.
		try (TemporaryDirectory tmpStorage = new TemporaryDirectory()) {
			return convert(tmpStorage, path, options);
		}
	}

	List<MessageContent> convert(TemporaryDirectory tmpDir, Path inputFile, ConversionOption... options)
			throws IOException;

	/**
	 * This is an exact, case-sensitive match, so callers must pass the extension lowercased.
	 */
	default boolean supports(String fileExtension) {
		return getSupportedExtensions().contains(fileExtension);
	}

	/**
	 * The lower case file extensions this converter supports.
	 */
	Set<String> getSupportedExtensions();
}
