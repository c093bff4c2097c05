/*
 * Holds the outcome of an image call as decoded files, plus the creation value and the rate-limit
 * headers. All decoding happens once in the constructor, so the getters only return stored fields.
 */
package fi.valnotia.ai.spring.provider.openai;

import fi.valnotia.ai.spring.file.AiFile;
import fi.valnotia.ai.spring.image.ImagePrompt;
import fi.valnotia.ai.spring.image.ImageResponse;
import fi.valnotia.ai.spring.provider.openai.response.ORateLimitHeaders;
import fi.valnotia.ai.spring.provider.openai.response.images.OImageResult;

import java.util.Base64;
import java.util.List;
import java.util.Optional;

public class OpenAiImageResponse extends ImageResponse {

    private final List<AiFile> images;
    private final String created;
    private final ORateLimitHeaders rateLimitHeaders;

    public OpenAiImageResponse(ImagePrompt prompt, OImageResult result, ORateLimitHeaders rateLimitHeaders) {
        super(prompt);
        // Every image shares one format: outputFormat, or png when that is null. With 'webp', each
        // file gets the MIME type 'image/webp' and the name 'image.webp'.
        String extension = Optional.ofNullable(result.outputFormat()).orElse("png");
        this.images = result.data().stream()
                .map(i -> new AiFile(
                        Base64.getDecoder().decode(i.b64_json()),
                        "image/" + extension,
                        "image." + extension)).toList();
        this.created = result.created();
        this.rateLimitHeaders = rateLimitHeaders;
    }

    @Override
    public AiFile getImage() {
        // Throws IndexOutOfBoundsException when the result held no data entries.
        return this.images.get(0);
    }

    @Override
    public List<AiFile> getImages() {
        return this.images;
    }

    @Override
    public String getCreated() {
        return this.created;
    }

    @Override
    public ORateLimitHeaders getRateLimitHeaders() {
        return this.rateLimitHeaders;
    }

}
