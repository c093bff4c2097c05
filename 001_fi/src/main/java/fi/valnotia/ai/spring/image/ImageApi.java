/*
 * Declares an image engine's API with two send overloads, one creating images from text and one
 * deriving variations from given images.
 */
package fi.valnotia.ai.spring.image;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.image.prompt.ImageVariationPrompt;

import java.time.Duration;

/**
 * API to generate images with an AI engine
 */
public interface ImageApi extends Api {
	/**
	 * The prompt copy methods fall back to this when a prompt has no timeout.
	 */
	public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(60);

	ImageResponse send(ImageGenerationPrompt prompt);

	ImageResponse send(ImageVariationPrompt prompt);
}
