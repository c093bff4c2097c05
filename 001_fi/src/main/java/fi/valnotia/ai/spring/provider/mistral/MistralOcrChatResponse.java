/*
 * Wraps the OCR results as a chat response that is complete at construction. The constructor
 * flattens the page markdown of every result into one assistant message and builds the token log
 * from the usage info. The subscriber, text, success and token methods then only read those two
 * fields. Success depends only on whether any result exists, not on its pages.
 */
package fi.valnotia.ai.spring.provider.mistral;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.log.entity.Direction;
import fi.valnotia.ai.spring.log.entity.Modality;
import fi.valnotia.ai.spring.log.entity.TokenLog;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.log.entity.TokenType;
import fi.valnotia.ai.spring.provider.mistral.model.MOcrPage;
import fi.valnotia.ai.spring.provider.mistral.model.MOcrResponse;
import fi.valnotia.utils.string.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Unlike {@link ChatResponse#getTextContent()} suggests, this returns a concatenation of markdowns in pages in responses
 */
public class MistralOcrChatResponse extends ChatResponse {

	public static final String TOKEN_DETAIL_DOCUMENT_PAGES = "document_pages";
	private final List<MOcrResponse> responses;
	private final Message message;
	private final TokenLogRequest tokenLog;

	public MistralOcrChatResponse(ChatPrompt prompt, List<MOcrResponse> responses) {
		super(prompt);
		this.responses = responses;
		// Null responses, null page lists, null pages and pages without markdown text are skipped.
		// Each remaining page becomes its own text part, in response order and then page order.
		// For example, results of 3 and 2 pages give up to five parts. The cast widens each
		// element to MessageContent for assistant.
		this.message = Message.assistant(responses.stream().filter(Objects::nonNull).map(MOcrResponse::pages).filter(Objects::nonNull).flatMap(List::stream).filter(Objects::nonNull).map(MOcrPage::markdown).filter(StringUtils::hasText).map(MessageContent::text).map(MessageContent.class::cast).toList());
		// Adds one entry per response that has usage info, counting its pages processed under
		// document_pages. Responses without usage, such as the placeholder from a failed call, add
		// nothing.
		this.tokenLog = new TokenLogRequest(prompt.model(), responses.stream().filter(Objects::nonNull).map(MOcrResponse::usageInfo).filter(Objects::nonNull).map(u -> new TokenLog(Modality.DOCUMENT, Direction.PROMPT, TokenType.OTHER, TOKEN_DETAIL_DOCUMENT_PAGES, u.pagesProcessed())).toList());
	}

	@Override
	public void addSubscriber(ContentSubscriber subscriber) {
		// Replays the finished result at once: the text if it has any, then completion with the
		// result state.
		getTextContent().ifPresent(subscriber::onContent);
		subscriber.onComplete(getResultState());
	}

	@Override
	public Optional<String> getTextContent() {
		return Optional.ofNullable(message.getContent()).filter(StringUtils::hasText);
	}

	@Override
	public Message getResponseMessage() {
		return message;
	}

	@Override
	public String getResultState() {
		return isSuccess() ? "success" : "error";
	}

	@Override
	public boolean isSuccess() {
		// Counts responses, not pages. A prompt with no image or file content yields an empty
		// list, so the state is error.
		return !responses.isEmpty();
	}

	@Override
	public TokenLogRequest getTokenLogRequest() {
		return tokenLog;
	}

	public List<List<MOcrPage>> getPages() {
		// Unlike the message, nothing is filtered here: there is one entry per response, in order,
		// and a null page list appears as null.
		return responses.stream().map(MOcrResponse::pages).toList();
	}

	public List<MOcrResponse> getOcrResponses() {
		return responses;
	}
}
