/*
 * An immutable model reference: the type parameter is never stored and only marks at compile time
 * which Api the model serves, and the copy methods keep it.
 */
package fi.valnotia.ai.spring.model;

import fi.valnotia.ai.spring.Api;

import java.util.Optional;

public record Model<T extends Api>(String name, Optional<String> provider) {
	public Model(String name, String provider) {
		// A null provider becomes Optional.empty, so provider() is not null on this path.
		this(name, Optional.ofNullable(provider));
	}

	public Model(String name) {
		this(name, Optional.empty());
	}

	public Model<T> withName(String name) {
		return new Model<>(name, provider);
	}

	public Model<T> withProvider(Optional<String> provider) {
		return new Model<>(name, provider);
	}

	public Model<T> withProvider(String provider) {
		return withProvider(Optional.ofNullable(provider));
	}
}
