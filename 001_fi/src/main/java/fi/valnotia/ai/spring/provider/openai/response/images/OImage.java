/*
 * One generated image as base64 text plus the model's revised prompt.
 */
package fi.valnotia.ai.spring.provider.openai.response.images;

public record OImage(

    String b64_json,
    String revised_prompt

) {
}
