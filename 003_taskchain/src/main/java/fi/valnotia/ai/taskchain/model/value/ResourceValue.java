/*
 * Reads text or bytes from a classpath resource, opening the resource again on each call. A
 * missing resource or a read failure is reported as TaskChainException.
 */
package fi.valnotia.ai.taskchain.model.value;

import fi.valnotia.ai.taskchain.TaskChainException;
import fi.valnotia.ai.taskchain.model.Value;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceValue extends Value {

	private final String resource;

	public ResourceValue(String resource) {
		// Class.getResourceAsStream resolves paths without a leading slash relative to this
		// class's package, so "prompts/a.txt" becomes "/prompts/a.txt" and is looked up from the
		// classpath root.
		this.resource = resource.startsWith("/") ? resource : "/" + resource;
	}

	@Override
	public String asString() {
		try (InputStream input = asInputStream()) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new TaskChainException("Could not read file %s".formatted(resource), e);
		}
	}

	@Override
	public InputStream asInputStream() {
		InputStream input = getClass().getResourceAsStream(resource);
		if (input == null) {
			throw new TaskChainException("Could not read resource %s".formatted(resource));
		}
		return input;
	}
}
