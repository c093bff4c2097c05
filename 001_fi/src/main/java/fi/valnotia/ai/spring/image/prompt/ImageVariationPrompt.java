/*
 * Immutable request for new images derived from one or more starting images and an optional mask,
 * tied to a model and built through a Builder. builder() and withModel copy every field of an
 * existing prompt into a fresh Builder, with the model fixed at Builder creation since it has no
 * setter. The parameter map is copied at build time, but the images list and mask are passed by
 * reference, so a list the caller changes later is seen by the prompt.
 */
package fi.valnotia.ai.spring.image.prompt;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageApi;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.model.Model;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Prompt for an API that generates additional images from one or more provided starting images and an optional mask
 */
public record ImageVariationPrompt(
		String prompt,
		List<AiFile> images,
		AiFile mask,
		Model<ImageApi> model,
		Optional<Duration> timeout,
		Map<String, Object> parameters
		) implements ImagePrompt {

	public static Builder builder(Model<ImageApi> model) {
		return new Builder(model);
	}

	public ImageVariationPrompt.Builder builder() {
		return builderWithModel(model);
	}

	public ImageVariationPrompt withModel(Model<ImageApi> model) {
		return builderWithModel(model).build();
	}

	/**
	 * An empty timeout becomes ImageApi.DEFAULT_TIMEOUT, so copies always carry a timeout.
	 */
	private ImageVariationPrompt.Builder builderWithModel(
			Model<ImageApi> model) {
		var result = builder(model);
		result.setPrompt(prompt);
		result.setImages(images);
		result.setMask(mask);
		
		for (var entry : parameters.entrySet()) {
			result.setParameter(entry.getKey(), entry.getValue());
		}
		
		result.setTimeout(timeout.orElse(ImageApi.DEFAULT_TIMEOUT));
		
		return result;
	}

	public static class Builder {
		private String prompt;
		private List<AiFile> images;
		private AiFile mask;
		/**
		 * Final, so withModel is the only way to get the same content under another model.
		 */
		private final Model<ImageApi> model;
		private Optional<Duration> timeout = Optional.empty();
		private final Map<String, Object> parameters = new LinkedHashMap<>();

		private Builder(Model<ImageApi> model) {
			this.model = model;
		}

		public ImageVariationPrompt build() {
			// Only the parameters are copied here; images are stored as the list last given.
			return new ImageVariationPrompt(prompt, images, mask, model, timeout, new LinkedHashMap<>(parameters));
		}

		public ImageVariationPrompt.Builder setPrompt(String prompt) {
			this.prompt = prompt;
			return this;
		}

		public ImageVariationPrompt.Builder setImage(AiFile image) {
			// List.of makes an immutable one-element list and throws NullPointerException for a
			// null image; it replaces any list set earlier.
			this.images = List.of(image);
			return this;
		}
		
		public ImageVariationPrompt.Builder setImages(List<AiFile> images) {
			// Stored as given and may be null; calling setImage afterwards overwrites it.
			this.images = images;
			return this;
		}

		public ImageVariationPrompt.Builder setMask(AiFile mask) {
			this.mask = mask;
			return this;
		}
		
		public ImageVariationPrompt.Builder setTimeout(Duration timeout) {
			this.timeout = Optional.ofNullable(timeout);
			return this;
		}

		public ImageVariationPrompt.Builder setParameter(String key, Object value) {
			this.parameters.put(key, value);
			return this;
		}
	}
}
