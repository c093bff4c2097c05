package stubs.signin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tools.jackson.databind.json.JsonMapper;

/**
 * Stands in for the user directory of the sign-in provider (Entra ID): the users of
 * data/users.json, with the identifiers and names the app reads from the tokens.
 * The data files are read from the classpath (src/main/resources/data), or from the folder set
 * as stubs.data-dir, where edits take effect without a rebuild or restart.
 */
@Component
public class StubUsers {

	public record User(String username, String password, String oid, String email, String givenName, String familyName) {

		public String name() {
			return givenName + " " + familyName;
		}
	}

	private record Users(List<User> users) {
	}

	private final JsonMapper jsonMapper;
	private final String dataDir;

	public StubUsers(JsonMapper jsonMapper, @Value("${stubs.data-dir:}") String dataDir) {
		this.jsonMapper = jsonMapper;
		this.dataDir = dataDir;
	}

	public List<User> all() {
		return read("users.json", Users.class).users();
	}

	public Optional<User> byUsername(String username) {
		return all().stream().filter(u -> u.username().equals(username)).findFirst();
	}

	public Optional<User> byOid(String oid) {
		return all().stream().filter(u -> u.oid().equalsIgnoreCase(oid)).findFirst();
	}

	/** Reads a data file afresh on each call, so an edited file is seen at once. */
	public <T> T read(String fileName, Class<T> type) {
		try (InputStream in = dataDir.isBlank()
				? new ClassPathResource("data/" + fileName).getInputStream()
				: Files.newInputStream(Path.of(dataDir, fileName))) {
			return jsonMapper.readValue(in, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
