package fi.valnotia.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * A directory under the system temp folder, deleted with everything in it on close.
 */
public class TemporaryDirectory implements AutoCloseable {

	private final Path path;

	public TemporaryDirectory() throws IOException {
		this("tmp");
	}

	public TemporaryDirectory(String prefix) throws IOException {
		path = Files.createTempDirectory(prefix);
	}

	public Path getPath() {
		return path;
	}

	public Path resolve(String name) {
		return path.resolve(name);
	}

	@Override
	public void close() throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(path)) {
			// Deepest first, so each directory is empty when it is deleted
			paths = walk.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList();
		}
		for (Path p : paths) {
			Files.deleteIfExists(p);
		}
	}
}
