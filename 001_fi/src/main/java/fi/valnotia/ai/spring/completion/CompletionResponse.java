/*
 * Abstract result of sending a completion prompt: it keeps the prompt it answers and leaves
 * content, status, rate-limit data and subscriber handling to subclasses.
 */
package fi.valnotia.ai.spring.completion;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.util.RateLimitHeaders;

import java.util.Optional;

public abstract class CompletionResponse {
    private final CompletionPrompt prompt;

    protected CompletionResponse(CompletionPrompt prompt) {
        this.prompt = prompt;
    }

    public CompletionPrompt getPrompt() {
        return prompt;
    }

    public abstract void addSubscriber(ContentSubscriber subscriber);

    public abstract Optional<String> getCompletionContent();

    public abstract String getResultState();

    public abstract boolean isSuccess();

    public abstract RateLimitHeaders getRateLimitHeaders();

    /**
     * Return prompt + completion as a continuous text
     */
    public String getCompleteText() {
        // An absent completion adds nothing, so the result is just the prompt text; for example,
        // prompt "Hello" with content " world" gives "Hello world".
        return getPrompt().prompt() + getCompletionContent().orElse("");
    }

}
