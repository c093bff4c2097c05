/*
 * Builds a complete, non-streaming chat response from one Perplexity result. The constructor takes
 * the first choice's text, turns any citations into numbered references, and assembles the
 * assistant message and token usage; later calls only read these fields. A subscriber gets the
 * whole text at once, followed by completion. When references exist, the text handed out is
 * rewritten so each bracketed number is spaced from the word before it, and the reference list is
 * appended.
 */
package fi.valnotia.ai.spring.provider.perplexity;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ReferencesContent;
import fi.valnotia.ai.spring.chat.prompt.content.TextContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.provider.perplexity.response.PUsage;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PChatResult;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PChoice;
import fi.valnotia.ai.spring.provider.perplexity.response.chat.PMessage;
import fi.valnotia.utils.NullSafetyUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class PerplexityChatResponse extends ChatResponse {
    /**
     * Matches a bracketed number such as [3] directly after a non-space character. The lookbehind
     * keeps that character out of the match, so "word[3]" becomes "word [3]" and " [3]" is left
     * alone.
     */
    private static final Pattern REFERENCE_REGEX = Pattern.compile("(?<=\\S)(\\[\\d+\\])");

    private final String finishReason;
    private final Optional<TextContent> textContent;
    private final Optional<ReferencesContent> references;
    private final Message message;
    private final TokenLogRequest tokenLog;

    public PerplexityChatResponse(ChatPrompt prompt, PChatResult result) {
        super(prompt);

        // Usually only choice...
        PChoice choice = result.choices().get(0);

        // A missing finish reason becomes "error", which is not a success reason, so isSuccess
        // reports failure.
        this.finishReason = NullSafetyUtils.denull(choice.finishReason(), "error");
        this.textContent = Optional.of(choice)
                .map(PChoice::message)
                .map(PMessage::content)
                .map(MessageContent::text);

        if (result.citations() != null && !result.citations().isEmpty()) {
            // Citations are numbered from 1: with two citations the keys are "[1]" and "[2]",
            // mapping to list elements 0 and 1.
            Map<String, String> mappedReferences = IntStream.range(1, result.citations().size() + 1)
                    .boxed()
                    .collect(Collectors.toMap(i -> "[%s]".formatted(i), i -> result.citations().get(i - 1)));
            this.references = Optional.of(MessageContent.references(mappedReferences));
            // The message needs text. A choice without message content makes orElseThrow throw,
            // and no response is built.
            this.message = Message.assistant(List.of(textContent.orElseThrow(), references.get()));
        } else {
            this.references = Optional.empty();
            this.message = Message.assistant(textContent.orElseThrow());
        }

        Optional<PUsage> usage = Optional.ofNullable(result.usage());
        // Missing usage counts as zero prompt tokens and zero completion tokens.
        this.tokenLog = new TokenLogRequest(prompt.model(),
                usage.map(PUsage::promptTokens).orElse(0),
                usage.map(PUsage::completionTokens).orElse(0));
    }

    @Override
    synchronized public void addSubscriber(ContentSubscriber subscriber) {
        getTextContent().ifPresent(subscriber::onContent);
        subscriber.onComplete(getResultState());
    }

    @Override
    public String getResultState() {
        return finishReason;
    }

    @Override
    public boolean isSuccess() {
        return PerplexityService.FINISH_REASONS_OK.contains(getResultState());
    }

    @Override
    public Message getResponseMessage() {
        return message;
    }

    @Override
    public Optional<String> getTextContent() {
        if (references.isPresent()) {
            return textContent.map(TextContent::getText)
                    // Insert a space between number markers
                    .map(text -> REFERENCE_REGEX.matcher(text).replaceAll(" $1"))
                    .map(text -> text + "\n\n" + references.get().asText());
        }

        return textContent.map(TextContent::getText);
    }

    @Override
    public TokenLogRequest getTokenLogRequest() {
        return tokenLog;
    }
}
