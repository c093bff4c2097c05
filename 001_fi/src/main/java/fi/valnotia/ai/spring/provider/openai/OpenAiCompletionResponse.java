/*
 * Wraps a legacy completions result, keeping only the first choice's text and finish reason, with
 * a missing reason becoming "error". addSubscriber replays the text, if any, and then the finish
 * reason.
 */
package fi.valnotia.ai.spring.provider.openai;

import static fi.valnotia.utils.NullSafetyUtils.denull;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.completion.CompletionResponse;
import fi.valnotia.ai.spring.completion.prompt.CompletionPrompt;
import fi.valnotia.ai.spring.provider.openai.response.ORateLimitHeaders;
import fi.valnotia.ai.spring.provider.openai.response.completions.OChoice;
import fi.valnotia.ai.spring.provider.openai.response.completions.OCompletionResult;

import java.util.Optional;

public class OpenAiCompletionResponse extends CompletionResponse {

	private final String finishReason;
	private final Optional<String> message; 
	private ORateLimitHeaders rateLimitHeaders;
	
	public OpenAiCompletionResponse(CompletionPrompt prompt, OCompletionResult result, ORateLimitHeaders rateLimitHeaders) {
		super(prompt);
		
		// Only the first choice is read; an empty choices list throws here.
		OChoice choice = result.choices().get(0);
		this.finishReason = denull(choice.finishReason(), "error");
		// The Optional is empty when the choice has null text.
		this.message = Optional.of(choice)
				.map(OChoice::text);
		
		this.rateLimitHeaders = rateLimitHeaders;
	}
	
	@Override
	public synchronized void addSubscriber(ContentSubscriber subscriber) {
		message.ifPresent(subscriber::onContent);
		subscriber.onComplete(getResultState());
	}

	@Override
	public String getResultState() {
		return finishReason;
	}
	
	@Override
	public boolean isSuccess() {
		String resultState = getResultState();
		// Example: text present with finish reason "length" gives false; only "stop" with text
		// counts as success.
		return message.isPresent() && "stop".equals(resultState);
	}
	
	@Override
	public Optional<String> getCompletionContent() {
		return message; 
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ORateLimitHeaders getRateLimitHeaders() {
		return rateLimitHeaders;
	}
}
