/*
 * Wraps a file path and reads the file from disk on every call, with no caching. I/O failures are
 * rethrown as TaskChainException naming the file.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.Value;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileValue extends Value {

	private final Path file;

	public FileValue(Path file) {
		this.file = file;
	}

	@Override
	public String asString() {
		// The try-with-resources closes the file stream even when reading fails; the bytes are
		// decoded as UTF-8.
		try (InputStream input = asInputStream()) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TaskChainException("Could not read file %s".formatted(file), e);
		}
	}

	@Override
	public InputStream asInputStream() {
		try {
			return Files.newInputStream(file);
		} catch (IOException e) {
			throw new TaskChainException("Could not read file %s".formatted(file), e);
		}
	}
}
