package fi.valnotia.ai.spring.provider.replicate.response;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.image.prompt.ImageGenerationPrompt;
import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * The images of finished predictions, downloaded from their output URLs when this is created.
 */
public class ReplicateFluxImageResponse extends ImageResponse {

	private final List<AiFile> images;
	private final String created;

	public ReplicateFluxImageResponse(ImageGenerationPrompt prompt, List<URL> output, String created) {
		super(prompt);
		// An image that cannot be downloaded is left out.
		this.images = output.stream()
				.map(AiFile::fromUrl)
				.filter(Objects::nonNull)
				.toList();
		this.created = created;
	}

	@Override
	public AiFile getImage() {
		return images.isEmpty() ? null : images.get(0);
	}

	@Override
	public String getCreated() {
		return created;
	}

	@Override
	public List<AiFile> getImages() {
		return images;
	}

	@Override
	public RateLimitHeaders getRateLimitHeaders() {
		return RateLimitHeaders.EMPTY;
	}
}
