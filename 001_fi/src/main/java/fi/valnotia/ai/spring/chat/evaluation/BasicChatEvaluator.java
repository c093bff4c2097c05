/*
 * Uses a language model to grade a finished chat and turns each grade into one row of a report.
 * The prompt is built from two things: a list of use cases gathered from earlier results by
 * initContext, and the chat's user and assistant messages. The model's JSON answer is parsed into
 * a BasicEvaluationResult. That result is then filled with the chat's own summary and user rating,
 * either from the Chat or from batch metadata. toReportValues lays out the values in the same
 * order as getReportColumnNames.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import fi.valnotia.ai.spring.batch.BatchApi;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ConversationEvent;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.json.JsonSpec;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.property.StringProperty;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

/**
 * The bean exists only when evaluation.basic.model is set, and that value becomes the model name.
 */
@Component
@ConditionalOnProperty("evaluation.basic.model")
public class BasicChatEvaluator extends AbstractLlmChatEvaluator<BasicEvaluationResult> {

	private static final Logger LOG = LoggerFactory.getLogger(BasicChatEvaluator.class);

	/**
	 * Handed to the superclass together with the model, and passed back with name to
	 * getEvaluationResults when loading earlier results.
	 */
	private static final int VERSION = 1;

	/**
	 * One spec serves both as the response format sent with the prompt and as the parser for the
	 * reply.
	 */
	private static final JsonSpec<BasicEvaluation> JSON_SPEC = JsonSpec.of(BasicEvaluation.class);

	/**
	 * Looked up by exact runtime class, so a subclass of either event type gets no label here.
	 */
	private static final Map<Class<?>, String> EVENT_TYPE_LABEL = Map.of(
		SimpleUserEvent.class, "User",
		AssistantEvent.class, "Assistant"
	);

	private static final String COL_CHAT_ID = "ChatId";
	private static final String COL_USER_PROFILE_ID = "UserProfileId";
	private static final String COL_CHAT_TYPE = "ChatType";
	private static final String COL_START_TIME = "StartTime";
	private static final String COL_DURATION_SECONDS = "DurationSeconds";
	private static final String COL_MESSAGE_COUNT = "MessageCount";
	private static final String COL_USER_RATING = "UserRating";
	private static final String COL_SUMMARY = "Summary";
	private static final String COL_LANGUAGE = "Language";
	private static final String COL_AI_RATING = "AiRating";
	private static final String COL_AI_REASON_FOR_RATING = "AiReasonForRating";
	private static final String COL_MAIN_TOPIC_KEYWORD = "MainTopicKeyword";
	private static final String COL_ISSUE_SEVERITY = "IssueSeverity";
	private static final String COL_ISSUES = "Issues";
	private static final String COL_USE_CASE = "UseCase";
	private static final String COL_SAVED_WORK_TIME_MINUTES = "SavedWorkTimeMinutes";
	private static final String COL_SAVED_WORK_TIME_REASONING = "SavedWorkTimeReasoning";

	/**
	 * Order must match the value order in toReportValues, since rows are written positionally.
	 */
	private static final List<String> REPORT_COLUMNS = List.of(
		COL_CHAT_ID, COL_USER_PROFILE_ID, COL_CHAT_TYPE, COL_START_TIME, COL_DURATION_SECONDS,
		COL_MESSAGE_COUNT, COL_USER_RATING, COL_SUMMARY,
		COL_LANGUAGE, COL_AI_RATING, COL_AI_REASON_FOR_RATING, COL_MAIN_TOPIC_KEYWORD,
		COL_ISSUE_SEVERITY, COL_ISSUES, COL_USE_CASE,
		COL_SAVED_WORK_TIME_MINUTES, COL_SAVED_WORK_TIME_REASONING
	);

	/**
	 * The single %s receives the known use cases joined by newlines, or "n/a" when the context
	 * holds no list.
	 */
	private static final String SYSTEM_MESSAGE_TEMPLATE = """
		\tYou are a quality analysis AI. Your task is to analyze assistant responses in a chat conversation between a user and an AI assistant.

		\tNote: The assistant messages only contain text data. For image generation conversations, assume that the image is generated even if you don't see the result as an assistant response.

		\tHere is a list of previously identified use cases: %s

		\tWhen identifying the use case, try to use one of these existing use cases if appropriate. Only create a new use case name if none of the existing ones adequately describes the user's intention.
		""";

	/**
	 * The %s receives the conversation text from buildConversationText.
	 */
	private static final String USER_MESSAGE_TEMPLATE = """
		\tEvaluate the following chat conversation.

		\t<CONVERSATION>
		\t%s
		\t</CONVERSATION>
		""";


	/**
	 * Used as the context key and the wrapper for the use-case list, so createPrompt can find it
	 * by type.
	 */
	private record UseCaseList(List<String> useCases) {
	}


	/**
	 * Bound from evaluation.basic.batch and defaulting to false; it is reported through
	 * useBatchApi().
	 */
	private final boolean useBatchApi;


	@Autowired
	public BasicChatEvaluator(
		ChatApi chatApi,
		BatchApi batchApi,
		ChatEvaluationService chatEvaluationService,
		@Value("${evaluation.basic.model}") String modelName,
		@Value("${evaluation.basic.provider:#{null}}") String provider,
		@Value("${evaluation.basic.batch:false}") boolean useBatchApi
	) {
		// The provider defaults to null when evaluation.basic.provider is absent.
		super(VERSION, chatApi, batchApi, chatEvaluationService, new Model<>(modelName, provider));
		this.useBatchApi = useBatchApi;
	}


	@Override
	protected boolean useBatchApi() {
		return useBatchApi;
	}


	@Override
	public Class<BasicEvaluationResult> getResultClass() {
		return BasicEvaluationResult.class;
	}


	@Override
	public EvaluationContext initContext() {
		// Reads one page of at most 200 earlier results. The LinkedHashSet drops duplicates and
		// keeps first-seen order, so use cases "Coding", "Translation", "Coding" yield two
		// entries. Null use cases are skipped.
		Set<String> useCases = chatEvaluationService.getEvaluationResults(name, version, BasicEvaluationResult.class, Pageable.ofSize(200)).stream()
			.map(BasicEvaluationResult::evaluation)
			.map(BasicEvaluation::useCase)
			.filter(Objects::nonNull)
			.collect(Collectors.toCollection(LinkedHashSet::new));

		LOG.info("Loaded {} distinct use cases from historical evaluations", useCases.size());

		EvaluationContext context = new EvaluationContext();
		// The list is stored as an unmodifiable copy, so the prompt sees a fixed snapshot for this
		// run.
		context.put(UseCaseList.class, new UseCaseList(List.copyOf(useCases)));
		return context;
	}


	@Override
	public ChatPrompt createPrompt(Chat chat, EvaluationContext context) {
		return ChatPrompt.builder(model)
			.setResponseFormat(JSON_SPEC)
			.setParameter("temperature", 0)
			.setParameter("stream", false)
			.add(Message.system(SYSTEM_MESSAGE_TEMPLATE.formatted(
				context.get(UseCaseList.class)
					.map(UseCaseList::useCases)
					.map(useCases -> String.join("\n", useCases))
					.orElse("n/a")
			)))
			.add(Message.user(USER_MESSAGE_TEMPLATE.formatted(buildConversationText(chat))))
			.build();
	}


	@Override
	public BasicEvaluationResult parseResponse(ChatResponse response) {
		// A reply with no text fails here with IllegalStateException instead of reaching the JSON
		// parser.
		String text = response.getTextContent().orElseThrow(() -> new IllegalStateException("No text content in evaluation response"));
		// Summary and user rating stay null until one of the enrichResult overloads fills them.
		return new BasicEvaluationResult(JSON_SPEC.parse(text), null, null);
	}


	@Override
	public BasicEvaluationResult enrichResult(Chat chat, BasicEvaluationResult result) {
		// Direct path: reads the "summary" and "rating" metadata from the chat; either becomes
		// null when missing.
		return result.withChatData(
			chat.getMetadata(new StringProperty("summary")).orElse(null),
			chat.getMetadata(new StringProperty("rating")).orElse(null)
		);
	}


	@Override
	public BasicEvaluationResult enrichResult(EvaluationBatchMetadata metadata, BasicEvaluationResult result) {
		// Batch path: the chat is not loaded, so the same two values come from the metadata stored
		// with the batch request.
		return result.withChatData(metadata.summary(), metadata.userRating());
	}


	@Override
	public List<String> getReportColumnNames() {
		return REPORT_COLUMNS;
	}


	@SuppressWarnings("null")
	@Override
	public List<Object> toReportValues(ChatAnalysis analysis, BasicEvaluationResult result) {
		// A missing result produces an empty row, not a row of nulls.
		if (result == null) {
			return List.of();
		}

		var eval = result.evaluation();
		List<Object> columns = new ArrayList<>();
		columns.add(analysis.getChatId());
		// A chat with no user identity gets a null in this column.
		columns.add(analysis.getUserIdentity() != null ? analysis.getUserIdentity().getId() : null);
		columns.add(analysis.getChatType());
		columns.add(analysis.getChatStartTime());
		columns.add(calculateDurationSeconds(analysis));
		columns.add(analysis.getTurnCount());
		columns.add(result.userRating());
		columns.add(result.summary());
		columns.add(eval.language());
		columns.add(eval.aiRating());
		columns.add(eval.aiReasonForRating());
		columns.add(eval.mainTopicKeyword());
		columns.add(eval.issueSeverity());
		columns.add(eval.issueDescription());
		columns.add(eval.useCase());
		columns.add(eval.savedWorkTimeMinutes());
		columns.add(eval.savedWorkTimeReasoning());
		return columns;
	}


	/**
	 * Writes each conversation event as "Label: message", with events separated by a blank line.
	 */
	private static String buildConversationText(Chat chat) {
		StringBuilder sb = new StringBuilder();
		for (ConversationEvent event : chat.listEvents(ConversationEvent.class)) {
			sb.append(EVENT_TYPE_LABEL.get(event.getClass()))
				.append(": ")
				.append(event.message())
				.append("\n\n");
		}

		// Trimming removes the final blank-line separator.
		return sb.toString().trim();
	}


	/**
	 * Returns whole seconds, cut down by toSeconds: a chat from 10:00:00 to 10:02:30.9 gives 150.
	 * When either timestamp is missing it returns null.
	 */
	private static Long calculateDurationSeconds(ChatAnalysis analysis) {
		if (analysis.getChatStartTime() != null && analysis.getChatEndTime() != null) {
			return Duration.between(analysis.getChatStartTime(), analysis.getChatEndTime()).toSeconds();
		}

		return null;
	}

}
