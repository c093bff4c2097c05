/*
 * Declares the single operation that sends a completion prompt and returns its response, plus a
 * thirty-second default timeout.
 */
package fi.valnotia.ai.spring.completion;

import fi.valnotia.ai.spring.Api;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;

import java.time.Duration;

public interface CompletionApi extends Api {
    Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    CompletionResponse send(CompletionPrompt prompt);
}
