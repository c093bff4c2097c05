/*
 * Base for ImageApi results: keeps the prompt that produced the result, while subclasses supply
 * images, creation value and rate-limit headers.
 */
package fi.valnotia.ai.spring.image;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.util.List;

/**
 * Result of a call to the {@link ImageApi}
 */
public abstract class ImageResponse {
	private final ImagePrompt prompt;

	protected ImageResponse(ImagePrompt prompt) {
		this.prompt = prompt;
	}

	public ImagePrompt getPrompt() {
		return prompt;
	}

	public abstract AiFile getImage();

	public abstract String getCreated();

	public abstract List<AiFile> getImages();

	public abstract RateLimitHeaders getRateLimitHeaders();
}
