package fi.valnotia.ai.vaadin.cs.convert;

import fi.valnotia.utils.TemporaryDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for converting between Markdown and Word documents using Pandoc.
 * 
 * Requirements:
 * - Pandoc must be installed on the system
 */
public class PandocClient {

	private static final Logger LOG = LoggerFactory.getLogger(PandocClient.class);
	/**
	 * Each pandoc run gets this many seconds. After that the process is killed and an IOException
	 * is thrown.
	 */
	private static final long PANDOC_TIMEOUT_SECONDS = 30;

	/**
	 * Converts Markdown file to Word document bytes.
	 * 
	 * @param markdownFile Path to Markdown file
	 * @return Word document as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertMdToDocx(Path markdownFile) throws IOException {
		return convertMdToDocx(markdownFile, null);
	}

	/**
	 * Converts Markdown file to Word document bytes with optional reference
	 * template.
	 * 
	 * @param markdownFile Path to Markdown file
	 * @param templatePath path/resource/for/template_name.docx
	 * @return Word document as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertMdToDocx(Path markdownFile, String templatePath) throws IOException {
		// Files.readString decodes the file as UTF-8 before its contents are written into a
		// temporary copy.
		return convertMdToDocx(Files.readString(markdownFile), templatePath);
	}

	/**
	 * Converts Markdown from a string to Word document bytes.
	 * 
	 * @param markdownContent Markdown content as a string
	 * @return Word document as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertMdToDocx(String markdownContent) throws IOException {
		return convertMdToDocx(markdownContent, null);
	}

	/**
	 * Converts Markdown from a string to compiled Word document.
	 * 
	 * @param markdownContent Markdown content as a string
	 * @param templatePath    Classpath resource of a docx file to be used as Pandoc
	 *                        reference. If null, no reference is used.
	 * @return Word document as a byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertMdToDocx(String markdownContent, String templatePath) throws IOException {
		// The fixed names input.md and output.docx cannot collide, because every call gets its own
		// temporary directory.
		try (TemporaryDirectory tempDir = new TemporaryDirectory("pandoc-conversion-")) {
			Path markdownFile = tempDir.resolve("input.md");
			Files.writeString(markdownFile, markdownContent);
			Path wordFile = tempDir.resolve("output.docx");
			// Standalone adds document metadata
			List<String> command = new ArrayList<>(Arrays.asList("pandoc", markdownFile.toString(), "-o", wordFile.toString(), "--from",
					"markdown+pipe_tables+grid_tables+multiline_tables+lists_without_preceding_blankline+fancy_lists", "--to", "docx", "--standalone"));
			// A null template, or one that cannot be resolved, means pandoc runs without a
			// reference doc and its default styles apply.
			String referenceDocPath = getReferenceDocPath(templatePath);
			if (referenceDocPath == null && templatePath != null) {
				// Resources that are not plain files, such as entries inside a jar, are copied
				// into the temporary directory first.
				referenceDocPath = copyReferenceDoc(tempDir, templatePath);
			}
			if (referenceDocPath != null) {
				command.add("--reference-doc=%s".formatted(referenceDocPath));
			}
			// convert reads output.docx into memory before the try block closes the directory.
			return convert(command, wordFile);
		}
	}

	/**
	 * Converts Word document from InputStream to Markdown bytes.
	 * 
	 * @param docxStream InputStream of Word document
	 * @return Markdown content as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertDocxToMd(InputStream docxStream) throws IOException {
		// The whole stream is buffered in memory. The stream is not closed here.
		return convertDocxToMd(docxStream.readAllBytes());
	}

	/**
	 * Converts Word document byte array to Markdown bytes.
	 * 
	 * @param docxBytes Word document as byte array
	 * @return Markdown content as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertDocxToMd(byte[] docxBytes) throws IOException {
		try (var tempDir = new TemporaryDirectory("pandoc-conversion-")) {
			Path inputFile = tempDir.resolve("input.docx");
			Files.write(inputFile, docxBytes);
			// output.md lives inside tempDir, so its bytes are read before the directory closes.
			return convertDocxToMd(inputFile, tempDir.resolve("output.md"));
		}
	}

	/**
	 * Converts Word document from a file to Markdown bytes.
	 * 
	 * @param wordFile Path of the Word document
	 * @return Markdown content as byte array
	 * @throws IOException if conversion fails
	 */
	public byte[] convertDocxToMd(Path wordFile) throws IOException {
		try (var tempDir = new TemporaryDirectory("pandoc-conversion-")) {
			// Only the output goes to the temporary directory. wordFile is read where it is.
			return convertDocxToMd(wordFile, tempDir.resolve("output.md"));
		}
	}

	/**
	 * Converts Word document from a file to a Markdown file.
	 * 
	 * @param tempDir  Temporary directory where the converted Markdown file will be
	 *                 stored. Make sure it persists long enough for you to read the
	 *                 Markdown file and to delete the whole directory.
	 * @param wordFile Path of the Word document
	 * @return Path of the converted Markdown file
	 * @throws IOException if conversion fails
	 */
	public Path convertDocxToMd(TemporaryDirectory tempDir, Path wordFile) throws IOException {
		// The result stays in the caller's tempDir. Calling twice with the same tempDir overwrites
		// output.md.
		var outputFile = tempDir.resolve("output.md");
		convertDocxToMd(wordFile, outputFile);
		return outputFile;
	}

	private byte[] convertDocxToMd(Path inputFile, Path outputFile) throws IOException {
		// markdown_strict writes plain Markdown without pandoc's extensions.
		List<String> command = Arrays.asList("pandoc", "-t", "markdown_strict", inputFile.toString(), "-o", outputFile.toString());
		return convert(command, outputFile);
	}
	
	/**
	 * Success needs exit code 0 within the timeout. stderr is read only on failure, and then it
	 * goes into both the log and the exception message.
	 */
	private byte[] convert(List<String> commandParts, Path outputFile) throws IOException {

		try {

			LOG.debug("Running Pandoc command: {}", String.join(" ", commandParts));

			ProcessBuilder pb = new ProcessBuilder(commandParts);
			Process process = pb.start();

			// Wait with timeout to prevent hanging
			boolean finished = process.waitFor(PANDOC_TIMEOUT_SECONDS, TimeUnit.SECONDS);

			if (!finished) {
				process.destroyForcibly();
				throw new IOException("Pandoc conversion timed out after %d seconds".formatted(PANDOC_TIMEOUT_SECONDS));
			}

			// exitValue is valid only after the process has finished, which the check above
			// guarantees.
			int exitCode = process.exitValue();

			if (exitCode != 0) {
				String error = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
				LOG.error("Pandoc conversion failed: {}", error);
				throw new IOException("Pandoc conversion failed with exit code %d: %s".formatted(exitCode, error));
			}

			LOG.debug("Pandoc conversion completed successfully");

			// Returns what pandoc wrote. The directory holding outputFile must still exist at this
			// point.
			return Files.readAllBytes(outputFile);

		} catch (InterruptedException e) {
			// Restore the interrupt flag, because the interruption is rethrown as an IOException.
			Thread.currentThread().interrupt();
			throw new IOException("Pandoc conversion was interrupted", e);
		}
	}

	/**
	 * Checks if Pandoc is available on the system.
	 * 
	 * @return true if Pandoc is installed and accessible
	 */
	public static boolean isAvailable() {
		// Counts as unavailable on a non-zero exit or on a run longer than 5 seconds. A missing
		// binary shows up as an IOException from start().
		try {
			ProcessBuilder pb = new ProcessBuilder("pandoc", "--version");
			Process process = pb.start();
			boolean finished = process.waitFor(5, TimeUnit.SECONDS);
			return finished && process.exitValue() == 0;
		} catch (IOException e) {
			LOG.error("Pandoc availability check failed", e);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOG.error("Pandoc availability check failed", e);
			return false;
		}
	}

	/**
	 * Returns Pandoc reference doc path from resource string. Return string is
	 * local.
	 * 
	 * @param templatePath path/resource/for/template_name.docx
	 * @return path to given resource
	 */
	private String getReferenceDocPath(String templatePath) {
        // Never throws: null input, a missing or non-file resource or a RuntimeException all
        // return null.
        try {
            if (templatePath == null) {
            	return null;
            }
            // Get resource URL
            var resource = getClass().getClassLoader().getResource(templatePath);
            if (resource == null || !"file".equals(resource.getProtocol())) {
            	return null;
            }
            // Convert URL to file path (handles spaces and special characters)
            String path = resource.getPath();
            if (path == null) {
            	return null;
            }
            // URL paths are percent-encoded, so "my%20template.docx" becomes "my template.docx".
            return URLDecoder.decode(path, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            LOG.error("Failed to get reference doc path for template: {}", templatePath, e);
            return null;
        }
	}

	private String copyReferenceDoc(TemporaryDirectory tempDir, String templatePath) {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(templatePath)) {
			if (in == null) {
				return null;
			}
			Path referenceDoc = tempDir.resolve("reference.docx");
			Files.copy(in, referenceDoc);
			return referenceDoc.toString();
		} catch (IOException | RuntimeException e) {
			LOG.error("Failed to copy reference doc for template: {}", templatePath, e);
			return null;
		}
	}

}
