/*
 * Immutable text-to-image request tied to a model, with an optional timeout and ordered free-form
 * parameters, built through a mutable Builder. builder() and withModel copy an existing prompt
 * into a fresh Builder, the second swapping in another model. The record gets its own parameter
 * map at build time, so later setParameter calls on the builder do not reach an already built
 * prompt.
 */
package fi.valnotia.ai.spring.image.prompt;

import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Prompt for an API that generates new images from a text string
 */
public record ImageGenerationPrompt(
		Model<ImageApi> model,
		Optional<Duration> timeout,
		String prompt,
		Map<String, Object> parameters
		) implements ImagePrompt {

	public static Builder builder(Model<ImageApi> model) {
		return new Builder(model);
	}

	/**
	 * The copy's timeout is always present, because an empty one becomes ImageApi.DEFAULT_TIMEOUT.
	 */
	public ImageGenerationPrompt.Builder builder() {
		return builderWithModel(model);
	}

	public ImageGenerationPrompt withModel(Model<ImageApi> model) {
		return builderWithModel(model).build();
	}

	private ImageGenerationPrompt.Builder builderWithModel(
			Model<ImageApi> model) {
		var result = builder(model);
		result.setPrompt(prompt);

		// Entries are re-added in map order; a record built with a null parameters map makes this
		// loop throw NullPointerException.
		for (var entry : parameters.entrySet()) {
			result.setParameter(entry.getKey(), entry.getValue());
		}
		
		result.setTimeout(timeout.orElse(ImageApi.DEFAULT_TIMEOUT));
		
		return result;
	}

	public static class Builder {
		private Model<ImageApi> model;
		private Optional<Duration> timeout = Optional.empty();
		private String prompt;
		/**
		 * Insertion order is kept; setting an existing key again replaces its value but keeps its
		 * first position.
		 */
		private final Map<String, Object> parameters = new LinkedHashMap<>();

		private Builder(Model<ImageApi> model) {
			this.model = model;
		}

		public ImageGenerationPrompt.Builder setPrompt(String prompt) {
			this.prompt = prompt;
			return this;
		}

		public ImageGenerationPrompt.Builder setTimeout(Duration timeout) {
			// Passing null clears the timeout instead of storing null.
			this.timeout = Optional.ofNullable(timeout);
			return this;
		}
		
		public ImageGenerationPrompt.Builder setModel(Model<ImageApi> model) {
			this.model = model;
			return this;
		}

		public ImageGenerationPrompt.Builder setParameter(String key, Object value) {
			this.parameters.put(key, value);
			return this;
		}

		public ImageGenerationPrompt build() {
			return new ImageGenerationPrompt(model, timeout, prompt, new LinkedHashMap<>(parameters));
		}
	}
}
