/*
 * Builds an image response from a finished chat response. The image contents of its message become
 * the image list in message order, and its rate-limit headers are carried over unchanged.
 */
package fi.valnotia.ai.spring.provider.vertexai;

import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.content.ImageContent;
import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.time.Instant;
import java.util.List;

public class VertexAiImageResponse extends ImageResponse {

    private final List<AiFile> images;
    private final String created;
    private final RateLimitHeaders rateLimitHeaders;

    public VertexAiImageResponse(ImagePrompt prompt, ChatResponse response) {
        super(prompt);
        images = response.getResponseMessage().getContents(ImageContent.class).stream()
            .map(ImageContent::getData)
            .toList();
        // The creation time is the moment this object is built, in epoch seconds as a string, not
        // a time reported by the service.
        created = String.valueOf(Instant.now().getEpochSecond());
        rateLimitHeaders = response.getRateLimitHeaders();
    }

    @Override
    public AiFile getImage() {
        // Null when the response held no images.
        return images.isEmpty() ? null : images.get(0);
    }

    @Override
    public List<AiFile> getImages() {
        return images;
    }

    @Override
    public String getCreated() {
        return created;
    }

    @Override
    public RateLimitHeaders getRateLimitHeaders() {
        return rateLimitHeaders;
    }

}
