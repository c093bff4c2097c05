package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Each file goes to the first injected converter that supports its lower-cased extension.
 * Injection order decides overlaps.
 */
@Service
public class MessageContentConversionService {

	private static final Logger LOG = LoggerFactory.getLogger(MessageContentConversionService.class);

	private final List<FileToMessageContentConverter> converters;

	@Autowired
	public MessageContentConversionService(List<FileToMessageContentConverter> converters) {
		this.converters = converters;
	}

	/**
	 * Converts the given input file into the message content parts.
	 *
	 * @param input
	 * @param options
	 * @throws IOException
	 */
	public List<MessageContent> convertFile(Path input, ConversionOption... options) throws IOException {
		// The temporary directory exists only for this call and is removed afterwards.
		try (TemporaryDirectory tmpDir = new TemporaryDirectory(MessageContentConversionService.class.getName())) {
			return convertFile(tmpDir, input, options);
		}
	}

	/**
	 * Converts the given input file into the message content parts.
	 *
	 * @param tmpDir the temporary directory to use for conversion
	 * @param input
	 * @param options
	 * @throws IOException
	 */
	public List<MessageContent> convertFile(TemporaryDirectory tmpDir, Path input, ConversionOption... options)
			throws IOException {
		return convert(tmpDir, input, options);
	}

	/**
	 * Converts the given input files into the message content parts.
	 *
	 * @param inputs
	 * @param options
	 * @throws IOException
	 */
	public List<MessageContent> convertFiles(List<Path> inputs, ConversionOption... options) throws IOException {
		try (TemporaryDirectory tmpDir = new TemporaryDirectory(MessageContentConversionService.class.getName())) {
			return convertFiles(tmpDir, inputs, options);
		}
	}

	/**
	 * Converts the given input files into the message content parts.
	 *
	 * @param tmpDir the temporary directory to use for conversion
	 * @param inputs
	 * @param options
	 */
	public List<MessageContent> convertFiles(TemporaryDirectory tmpDir, List<java.nio.file.Path> inputs,
			ConversionOption... options) {
		// A failing or unsupported file is logged and contributes nothing, so one bad file does
		// not abort the batch. Result order follows the inputs.
		return inputs.stream().map(p -> tryConvert(tmpDir, p, options)).flatMap(Collection::stream)
				.filter(Objects::nonNull).toList();
	}

	public Set<String> getAllSupportedExtensions() {
		return converters.stream().map(FileToMessageContentConverter::getSupportedExtensions)
				.flatMap(Collection::stream).collect(Collectors.toSet());
	}

	private List<MessageContent> tryConvert(TemporaryDirectory tmpDir, Path inputFile, ConversionOption... options) {
		try {
			return convert(tmpDir, inputFile, options);
		} catch (NoConverterFoundException e) {
			// Caught before IOException because it is one. Unsupported files are only warned
			// about.
			LOG.warn("Ignoring file {} with unsupported extension", inputFile.getFileName());
		} catch (IOException e) {
			LOG.error("Error converting file: {}", inputFile.getFileName(), e);
		}

		return List.of();
	}

	private List<MessageContent> convert(TemporaryDirectory tmpDir, Path inputFile, ConversionOption... options)
			throws IOException {
		// A file without an extension gives an empty string. That matches no converter unless one
		// lists it.
		String extension = FilenameUtils.getExtension(inputFile.getFileName().toString()).toLowerCase();

		Optional<FileToMessageContentConverter> converter = converters.stream().filter(c -> c.supports(extension))
				.findFirst();
		if (converter.isPresent()) {
			return converter.get().convert(tmpDir, inputFile, options);
		}

		throw new NoConverterFoundException("No converter found for file type: " + extension);
	}

	/**
	 * Extends IOException, so callers can catch it on its own or together with other I/O errors.
	 */
	public static class NoConverterFoundException extends IOException {

		private static final long serialVersionUID = 1L;

		public NoConverterFoundException(String message) {
			super(message);
		}
	}
}
