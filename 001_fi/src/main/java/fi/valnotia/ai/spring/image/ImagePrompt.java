package fi.valnotia.ai.spring.image;

import fi.valnotia.ai.spring.prompt.Prompt;

/**
 * Prompt for an image API
 *
 */
public interface ImagePrompt extends Prompt {
}
