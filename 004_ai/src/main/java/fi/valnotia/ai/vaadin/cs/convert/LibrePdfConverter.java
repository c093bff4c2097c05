/*
 * Converts text, spreadsheet, presentation and drawing files to PDF by running LibreOffice's
 * soffice headless in a temporary directory. The file extension selects a LibreType, whose export
 * filter string goes onto the command line. The process output is drained in the background during
 * a wait of up to five minutes. Success is judged by whether the expected PDF appears in the
 * temporary directory.
 */
package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.ai.spring.util.Json;
import fi.valnotia.utils.TemporaryDirectory;
import fi.valnotia.utils.string.StringUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibrePdfConverter {

	private static final Logger LOG = LoggerFactory.getLogger(LibrePdfConverter.class);
	/**
	 * Upper bound on a single soffice run before it is forcibly killed.
	 */
	private static final long CONVERSION_TIMEOUT_MINUTES = 5L;

	private LibrePdfConverter() {
	}

	public static Path convert(TemporaryDirectory tmpDir, Path inputFile) throws IOException {
		// Lowercased to match the enum's lowercase sets, so Report.DOCX resolves to docx and then
		// to WRITER.
		String fileExtension = FilenameUtils.getExtension(inputFile.getFileName().toString()).toLowerCase();

		if (StringUtils.isNullOrEmpty(fileExtension)) {
			throw new IOException("File has no extension: " + inputFile.toAbsolutePath());
		}

		LibreType converter = getConverter(fileExtension);
		if (converter == null) {
			throw new IOException("No converter for file type: " + fileExtension);
		}

		return convert(tmpDir, inputFile, converter);
	}

	public static Path convert(TemporaryDirectory tmpDir, Path inputFile, LibreType converter) throws IOException {
		int exitCode = executeCommand(buildConversionCommand(converter.getFilter(), tmpDir, inputFile));

		// soffice names its output after the input's base name, so /data/report.docx is expected
		// at tmpDir/report.pdf. The file's presence, not the exit code, decides success.
		Path converted = tmpDir.resolve(FilenameUtils.getBaseName(inputFile.getFileName().toString()) + ".pdf");

		if (!Files.exists(converted)) {
			throw new IOException(
					"Conversion failed (soffice exit code %d), converted file not found. Make sure libreoffice is installed and available in the PATH."
							.formatted(exitCode));
		}

		return converted;
	}

	public static Set<String> getSupportedExtensions() {
		// Union of every LibreType's extensions; the four sets share none, so each extension maps
		// to exactly one type.
		return Stream.of(LibreType.values()).map(LibreType::getSupportedExtensions).flatMap(Collection::stream)
				.collect(Collectors.toSet());
	}

	private static int executeCommand(String[] command) throws IOException {
		LOG.trace("Executing command: {}", String.join(" ", command));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			// Error output is merged into standard output and read in the background while waiting,
			// so a full pipe cannot stall the process.
			CompletableFuture<String> outputFuture = CompletableFuture.supplyAsync(() -> readOutput(process));

			// On timeout the process is killed and given up to ten seconds to end. getNow yields
			// the output only if reading has already finished, and an empty string otherwise.
			if (!process.waitFor(CONVERSION_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
				process.destroyForcibly();
				process.waitFor(10, TimeUnit.SECONDS);
				throw new IOException("Conversion timed out after %d minutes; soffice killed.%n%s"
						.formatted(CONVERSION_TIMEOUT_MINUTES, outputFuture.getNow("")));
			}

			// Blocks until the output stream ends, which follows the process exit.
			String output = outputFuture.get();
			int code = process.exitValue();

			LOG.trace(output);
			if (code != 0) {
				// A non-zero code is only logged and returned; the caller fails only if the PDF is
				// missing.
				LOG.error("soffice exited with code {}: {}", code, output);
			}
			return code;
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// Restores the interrupt flag, which the caught exception cleared, before rethrowing
			// as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Conversion interrupted", e);
		} catch (ExecutionException e) {
			throw new IOException("Reading soffice output failed", e.getCause());
		}
	}

	private static String readOutput(Process process) {
		try {
			return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String[] buildConversionCommand(String conversionFilter, TemporaryDirectory tmpDir, Path inputFile) {
		Path profileDir = tmpDir.getPath().toAbsolutePath().resolve(".loprofile");
		return new String[] { "soffice", "-env:UserInstallation=file://" + profileDir, "--headless", "--convert-to",
				conversionFilter, "--outdir", tmpDir.getPath().toAbsolutePath().toString(),
				inputFile.toAbsolutePath().toString() };
	}

	private static LibreType getConverter(String fileExtension) {
		// Returns the first constant in declaration order whose set contains the extension, or
		// null, which the public convert turns into an IOException.
		return Stream.of(LibreType.values()).filter(converter -> converter.supports(fileExtension)).findFirst()
				.orElse(null);
	}

	/**
	 * List of converters that tailor the conversion to the file type.
	 */
	public enum LibreType {

		WRITER("writer_pdf_Export", Map.of("UseLosslessCompression", SofficeOptionValue.ofBool(true)),
				// Text
				Set.of("odt", "ott", "oth", "odm", "fodt", "doc", "docx", "pages")),

		CALC("calc_pdf_Export",
				Map.of("SinglePageSheets", SofficeOptionValue.ofBool(true), "UseLosslessCompression",
						SofficeOptionValue.ofBool(true)),
				// Spreadsheet
				Set.of("ods", "ots", "fods", "xls", "xlsx", "numbers")),

		IMPRESS("impress_pdf_Export",
				Map.of("ExportHiddenSlides", SofficeOptionValue.ofBool(true), "UseLosslessCompression",
						SofficeOptionValue.ofBool(true)),
				// Presentation
				Set.of("odp", "otp", "fodp", "ppt", "pptx", "key")),

		DRAW("draw_pdf_Export", Map.of("UseLosslessCompression", SofficeOptionValue.ofBool(true)),
				// Drawing
				Set.of("odg", "otg", "psd", "dxf", "pub")),;

		private String fullFilter;
		private Set<String> supportedExtensions;

		private LibreType(String filterName, Map<String, SofficeOptionValue> filterOptions,
				Set<String> supportedExtensions) {
			// Joins pdf, the filter name and the JSON-serialised options with colons; each option
			// becomes an object with a type and a value, for example WRITER's single
			// UseLosslessCompression entry with type boolean and value true.
			this.fullFilter = "pdf:%s:%s".formatted(filterName,
					Json.JSON_MAPPER.writeValueAsString(filterOptions));
			this.supportedExtensions = supportedExtensions;
		}

		public String getFilter() {
			return fullFilter;
		}

		public Set<String> getSupportedExtensions() {
			return supportedExtensions;
		}

		public boolean supports(String extension) {
			return supportedExtensions.contains(extension);
		}

		private record SofficeOptionValue(String type, String value) {

			/**
			 * Booleans are carried as the strings true or false under the type boolean.
			 */
			static SofficeOptionValue ofBool(boolean value) {
				return new SofficeOptionValue("boolean", value ? "true" : "false");
			}
		}
	}
}
