package fi.valnotia.ai.spring.chat.service;

import fi.valnotia.ai.spring.ContentSubscriber;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.GuardRailEvent;
import fi.valnotia.ai.spring.chat.event.SkillEvent;
import fi.valnotia.ai.spring.chat.event.TurnEndEvent;
import fi.valnotia.ai.spring.chat.event.UserEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatMetadataRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.log.entity.TokenLogRequest;
import fi.valnotia.ai.spring.skill.SkillPrompt;
import fi.valnotia.ai.spring.skill.SkillService;
import fi.valnotia.basics.spring.log.LogMetadataAttribute;
import fi.valnotia.utils.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for handling chat turns. Sends requests to {@link ChatApi} to get a response.
 * The response is sent back to the user through a {@link ChatEventSender}. If the {@link ChatApi}
 * response contains some skill invocations, the skills are executed via {@link SkillService} and
 * the results are sent back to the model.
 */
@Service
public class ChatService {

	private static final Logger LOG = LoggerFactory.getLogger(ChatService.class);

	/**
	 * {@link LogMetadataAttribute} for adding Chat ID to all HTTP calls and log statements.
	 */
	public static final LogMetadataAttribute CHAT_ID = new LogMetadataAttribute("ChatId");

	/**
	 * {@link LogMetadataAttribute} for adding Turn ID to all HTTP calls and log statements.
	 */
	public static final LogMetadataAttribute TURN_ID = new LogMetadataAttribute("TurnId");

	/**
	 * {@link LogMetadataAttribute} for adding current LLM model to all HTTP calls and log statements.
	 */
	public static final LogMetadataAttribute MODEL = new LogMetadataAttribute("Model");

	/**
	 * {@link LogMetadataAttribute} for adding current tool/feature to all HTTP calls and log statements.
	 */
	public static final LogMetadataAttribute TOOL = new LogMetadataAttribute("Tool");

	/**
	 * Each metadata callback runs on its own virtual thread, so a slow LLM call there does not
	 * delay the end of the turn.
	 */
	private static final Executor EXECUTOR = ContextUtils.makeContextAware(Executors.newVirtualThreadPerTaskExecutor());

	/**
	 * Interface for sending a single {@link ChatEventWrapper} back to the user.
	 */
	public interface ChatEventSender {

		/**
		 * Call this method with {@link ChatEventWrapper} to send it back to the user.
		 *
		 * @param event Event to send back to the user.
		 */
		void send(ChatEventWrapper event);

	}

	/**
	 * Returns key/value pairs that are upserted into the chat's metadata. Runs asynchronously
	 * after the turn's LLM exchange, and only when the guard rail allows the message.
	 */
	public interface ChatMetadataCallback {

		Map<String, String> apply(List<ChatEventWrapper> events, Map<String, String> existingMetadata);

	}

	private final ChatApi chatApi;
	private final ChatMetadataRepository chatMetadataRepository;

	private final SkillService skillService;

	public ChatService(ChatApi chatApi, ChatMetadataRepository chatMetadataRepository, SkillService skillService) {

		this.chatApi = chatApi;
		this.chatMetadataRepository = chatMetadataRepository;
		this.skillService = skillService;

	}

	/**
	 * Handles a chat turn without sending anything back to the user. If you plan on sending the events back
	 * to the user, use {@link ChatService#handleChatTurn(ChatTurn.ChatTurnBuilder, UserEvent, ChatEventSender, int, Function, List)}.
	 *
	 * @param chatTurn             Current chat turn. Is modified and returned by this method.
	 * @param userEvent            User event.
	 * @param maxSkillRecursionDepth The maximum number of times skills can call language model with tool calls.
	 * @param createPrompt         Creates {@link ChatPrompt}.
	 * @return Finished turn.
	 */
	public ChatTurn handleChatTurn(
			ChatTurn.ChatTurnBuilder chatTurn, UserEvent userEvent,
			int maxSkillRecursionDepth, Function<List<ChatEventWrapper>, ChatPrompt> createPrompt,
			SkillEventMapper skillEventMapper, ChatGuardRail guardRail) {

		// The no-op sender still records every event on the turn; it just delivers nothing.
		return handleChatTurn(chatTurn, userEvent, e -> {}, maxSkillRecursionDepth, createPrompt, skillEventMapper, guardRail, null);

	}

	/**
	 * Handles a chat turn, sending every generated {@link ChatEventWrapper} via {@link ChatEventSender}.
	 * <p>
	 * This chat turn will have {@link SimpleSkillEventMapper#INSTANCE} for mapping skill call states
	 * into events.
	 *
	 * @param chatTurn             Current chat turn. Is modified and returned by this method.
	 * @param userEvent            User event.
	 * @param sender               Class for back sending {@link ChatEventWrapper} back to the user.
	 * @param maxSkillRecursionDepth The maximum number of times skills can call language model with tool calls.
	 * @param createPrompt         Creates {@link ChatPrompt}.
	 * @param metadataCallbacks    {@link ChatMetadataCallback} for creating {@link Chat} metadata.
	 * @return Finished turn.
	 */
	public ChatTurn handleChatTurn(
			ChatTurn.ChatTurnBuilder chatTurn, UserEvent userEvent, ChatEventSender sender,
			int maxSkillRecursionDepth, Function<List<ChatEventWrapper>, ChatPrompt> createPrompt,
			List<ChatMetadataCallback> metadataCallbacks) {

		// No guard rail is used, so every message is allowed.
		return handleChatTurn(chatTurn, userEvent, sender, maxSkillRecursionDepth, createPrompt, SimpleSkillEventMapper.INSTANCE, null, metadataCallbacks);

	}

	/**
	 * Handles a chat turn, sending every generated {@link ChatEventWrapper} via {@link ChatEventSender}.
	 * If a {@link ChatGuardRail} is provided, the user message is first evaluated before
	 * any LLM call is made. If the guard rail blocks the message a {@link GuardRailEvent}
	 * is sent instead and no LLM request is performed.
	 *
	 * @param chatTurn             Current chat turn. Is modified and returned by this method.
	 * @param userEvent            User event.
	 * @param sender               Class for back sending {@link ChatEventWrapper} back to the user.
	 * @param maxSkillRecursionDepth The maximum number of times skills can call language model with tool calls.
	 * @param createPrompt         Creates {@link ChatPrompt}.
	 * @param skillEventMapper     Maps skill call states into events. Use this to customize the skill call given to the user.
	 * @param guardRail            Optional guard rail that evaluates the user message before the LLM call. May be null.
	 * @param metadataCallbacks    {@link ChatMetadataCallback} for creating {@link Chat} metadata.
	 * @return Finished turn.
	 */
	public ChatTurn handleChatTurn(
			ChatTurn.ChatTurnBuilder chatTurn, UserEvent userEvent, ChatEventSender sender,
			int maxSkillRecursionDepth, Function<List<ChatEventWrapper>, ChatPrompt> createPrompt,
			SkillEventMapper skillEventMapper, ChatGuardRail guardRail, List<ChatMetadataCallback> metadataCallbacks) {

		Chat chat = chatTurn.getChat();

		// These log attributes stay set through finish(), so everything logged for the turn
		// carries tool, chat and turn ids.
		try (
			var t = TOOL.setForScope(chat.getTool());
			var cid = CHAT_ID.setForScope(chat.getChatId());
			var tid = TURN_ID.setForScope(chatTurn.getTurnId());

		) {

			try {

				// The user event is recorded and sent before the guard rail runs, so it stays in
				// the turn even when the message is blocked.
				ChatEventWrapper newUserEvent = chatTurn.addEvent(userEvent);
				sender.send(newUserEvent);

				// A copy of the chat's events with the current user event appended; the guard rail
				// and the prompt creator both see this same history.
				List<ChatEventWrapper> allEvents = new ArrayList<>(chat.listEventWrappers());
				allEvents.add(newUserEvent);

				ChatGuardRail.GuardRailResult guardRailResult = checkGuardRail(guardRail, allEvents);
				if (guardRailResult.allowed()) {
					ChatPrompt prompt = createPrompt.apply(allEvents);
					chatTurn.setModel(prompt.model());
					makeChatRequest(chatTurn, prompt, sender, maxSkillRecursionDepth, skillEventMapper);
					// Callbacks get only the history up to the user message, not this turn's
					// answers. The list is read-only because it is shared with other threads.
					triggerMetadataCallbacks(chat, metadataCallbacks, Collections.unmodifiableList(allEvents));
					chatTurn.getTokenUsageEvent()
							.ifPresent(e -> sender.send(chatTurn.addEvent(e, chatTurn.getTokenUsageTargetId())));
					sender.send(chatTurn.addEvent(new TurnEndEvent()));
				} else {
					// guardRail is non-null here, because a null guard rail always yields ALLOW.
					LOG.info("Guard rail {} blocked message with reason: {}", guardRail.getClass().getSimpleName(), guardRailResult.reason());
					// The user-facing response is optional. A blocked turn always ends with a
					// GuardRailEvent followed by a TurnEndEvent.
					if (guardRailResult.response() != null) {
						sender.send(chatTurn.addEvent(AssistantEvent.done(guardRailResult.response())));
					}
					sender.send(chatTurn.addEvent(GuardRailEvent.INSTANCE));
					sender.send(chatTurn.addEvent(new TurnEndEvent()));
				}

			} catch (RuntimeException e) {
				LOG.error("Error handling chat turn", e);
				sender.send(chatTurn.addEvent(AssistantEvent.error("")));
			}

			return chatTurn.finish();

		}

	}

	/**
	 * A null guard rail lets every message through.
	 */
	private ChatGuardRail.GuardRailResult checkGuardRail(ChatGuardRail guardRail, List<ChatEventWrapper> allEvents) {

		if (guardRail == null) {
			return ChatGuardRail.GuardRailResult.ALLOW;
		} else {
			return guardRail.check(allEvents);
		}

	}

	private void triggerMetadataCallbacks(Chat chat, List<ChatMetadataCallback> metadataCallbacks, List<ChatEventWrapper> events) {

		// A null list means no callbacks; an empty list does the same.
		if (metadataCallbacks == null) {
			return;
		}

		// Read once, so every callback sees the same metadata, including keys written by the other
		// callbacks of this turn.
		Map<String, String> existingMetadata = chat.getMetadata();
		for (ChatMetadataCallback callback : metadataCallbacks) {
			// Fire and forget: the turn does not wait for these, and their exceptions are not
			// caught here.
			EXECUTOR.execute(() -> callback.apply(events, existingMetadata).forEach((k, v) -> chatMetadataRepository.upsert(chat, k, v)));
		}

	}

	/**
	 * A failure to read token usage is only logged, so it never fails the turn.
	 */
	private void recordTokenUsage(ChatResponse response, ChatTurn.ChatTurnBuilder chatTurn) {

		if (response == null) {
			return;
		}

		try {
			TokenLogRequest tokenLog = response.getTokenLogRequest();
			chatTurn.addTokenUsage(tokenLog);
		} catch (RuntimeException e) {
			LOG.warn("Failed to record token usage", e);
		}

	}

	private void makeChatRequest(ChatTurn.ChatTurnBuilder chatTurn, ChatPrompt initialPrompt, ChatEventSender sender,
			int maxSkillRecursionDepth, SkillEventMapper skillEventMapper) {

		// Every iteration is logged under the initial prompt's model name.
		try (var m = MODEL.setForScope(initialPrompt.model().name())) {

			ChatPrompt prompt = initialPrompt;

			// Each iteration is one LLM call. With a depth of 3, calls 0 and 1 may use tools and
			// call 2 cannot. A depth of 0 makes no call at all, so the turn gets no assistant
			// event.
			for (int i = 0 ; i < maxSkillRecursionDepth ; i++) {

				// The rebuilt prompt keeps only messages, logit bias, stop list and parameters, so
				// the model has no tools left to call.
				if (i == maxSkillRecursionDepth - 1) {
					// This is the last time the model can call tools, force it to write a response
					prompt = ChatPrompt.builder(prompt.model())
							.addAll(prompt.messages())
							.addLogitBias(prompt.logitBias())
							.addStopList(prompt.stopList())
							.setDefaultParameters(prompt.parameters())
							.build();
				}

				ChatResponse chatResponse = chatApi.send(prompt);
				// Streams the answer to the user; waitUntilReady blocks until the stream completes
				// or fails.
				ChatContentSubscriber subscriber = new ChatContentSubscriber(sender, chatTurn);
				chatResponse.addSubscriber(subscriber);

				subscriber.waitUntilReady();
				// Token usage is recorded for every call, including calls that lead to tool use.
				recordTokenUsage(chatResponse, chatTurn);

				SkillExecutionStateListener listener = new SkillExecutionStateListener(sender, chatTurn, skillEventMapper, i);
				List<SkillService.SkillResult> skillResults = skillService.apply(chatResponse, listener);

				// No skill calls means this response is the final answer.
				if (skillResults.isEmpty()) {
					return;
				}

				// Failed skills are only logged here. Their error events are still sent back to
				// the model as tool results.
				skillResults.stream().filter(r -> r.error().isPresent()).forEach(r -> LOG.warn("Skill {} failed", r.prompt().skillName(), r.error().get()));

				// Only skills that finished, whether with a result or an error, are fed back to
				// the model, in the order they finished.
				List<FunctionCall> functionCalls = new ArrayList<>(listener.getCompletedSkillEvents().size());
				List<MessageContent> toolResults = new ArrayList<>(listener.getCompletedSkillEvents().size());
				for (SkillEvent event : listener.getCompletedSkillEvents()) {
					functionCalls.add(event.toFunctionCall());
					toolResults.add(event.toToolResult());
				}

				// The next prompt extends the one that produced this response with the assistant's
				// tool calls and a user message holding their results.
				ChatPrompt.Builder promptBuilder = chatResponse.getPrompt().builder();
				// If skills ran but none finished, the same prompt is sent again on the next
				// iteration.
				if (!functionCalls.isEmpty()) {
					promptBuilder.add(Message.assistant(MessageContent.toolCalls(functionCalls)));
					promptBuilder.add(Message.user(toolResults));
				}

				prompt = promptBuilder.build();

			}

		}

	}

	/**
	 * Asks the LLM once per chat for the value of one metadata key. It does nothing if the key is
	 * already set, and empty model output stores nothing.
	 */
	public ChatMetadataCallback createLlmMetadataCallback(
			Function<List<ChatEventWrapper>, ChatPrompt> promptCreator, String metadata
	) {

		return new ChatMetadataCallback() {

			@Override
			public Map<String, String> apply(List<ChatEventWrapper> events, Map<String, String> existingMetadata) {

				if (existingMetadata.containsKey(metadata)) {
					return Map.of();
				}

				ChatResponse chatResponse = ChatService.this.chatApi.send(promptCreator.apply(events));
				return chatResponse.getTextContent().map(v -> Map.of(metadata, v)).orElseGet(Map::of);

			}

		};

	}


	/**
	 * Skill callbacks may arrive from several threads, hence the concurrent map and synchronized
	 * list.
	 */
	private static class SkillExecutionStateListener implements SkillService.SkillExecutionListener {

		private final ChatEventSender sender;
		private final ChatTurn.ChatTurnBuilder chatTurn;
		private final SkillEventMapper skillEventMapper;
		private final int recursionDepth;

		/**
		 * Lets completion and error events reuse the target id of their start event, so the client
		 * updates the same item.
		 */
		private final Map<String, String> targetIdByToolCallId = new ConcurrentHashMap<>();
		private final List<SkillEvent> completedSkillEvents = Collections.synchronizedList(new ArrayList<>());

		public SkillExecutionStateListener(ChatEventSender sender, ChatTurn.ChatTurnBuilder chatTurn, SkillEventMapper skillEventMapper, int recursionDepth) {

			this.recursionDepth = recursionDepth;
			this.sender = sender;
			this.chatTurn = chatTurn;
			this.skillEventMapper = skillEventMapper;

		}

		public List<SkillEvent> getCompletedSkillEvents() {
			// A snapshot; later additions do not affect the returned list.
			return List.copyOf(completedSkillEvents);
		}

		@Override
		public void onStart(SkillPrompt skillPrompt) {

			SkillEvent skillEvent = skillEventMapper.onStart(recursionDepth, skillPrompt);
			ChatEventWrapper newEvent = chatTurn.addEvent(skillEvent);
			targetIdByToolCallId.put(skillEvent.toolCallId(), newEvent.targetId());
			sender.send(newEvent);

		}

		@Override
		public void onComplete(SkillPrompt skillPrompt, SkillService.SkillResult result) {

			SkillEvent skillEvent = skillEventMapper.onComplete(recursionDepth, skillPrompt, result);
			// Null if no start event with this tool call id was seen.
			String targetId = targetIdByToolCallId.get(skillEvent.toolCallId());
			completedSkillEvents.add(skillEvent);
			sender.send(chatTurn.addEvent(skillEvent, targetId));

		}

		@Override
		public void onError(SkillPrompt skillPrompt, Throwable throwable) {

			SkillEvent skillEvent = skillEventMapper.onError(recursionDepth, skillPrompt, throwable);
			String targetId = targetIdByToolCallId.get(skillEvent.toolCallId());
			completedSkillEvents.add(skillEvent);
			sender.send(chatTurn.addEvent(skillEvent, targetId));

		}

	}

	/**
	 * One subscriber per LLM call. Every update resends the whole text so far under the same
	 * target id.
	 */
	private static class ChatContentSubscriber implements ContentSubscriber {

		private final StringBuilder builder = new StringBuilder();
		private final String targetId = UUID.randomUUID().toString();

		private final ChatEventSender sender;
		private final ChatTurn.ChatTurnBuilder chatTurn;

		private final CountDownLatch latch = new CountDownLatch(1);

		public ChatContentSubscriber(ChatEventSender sender, ChatTurn.ChatTurnBuilder chatTurn) {
			this.sender = sender;
			this.chatTurn = chatTurn;
		}

		@Override
		public void onContent(String tokens) {

			// Empty chunks would only resend unchanged text, so they are skipped.
			if (tokens.isEmpty()) {
				return;
			}

			builder.append(tokens);
			handleEvent(AssistantEvent.AssistantEventState.RUNNING);

		}

		@Override
		public void onComplete(String status) {

			handleEvent(AssistantEvent.AssistantEventState.DONE);
			latch.countDown();

		}

		@Override
		public void onError(Throwable throwable) {

			handleEvent(AssistantEvent.AssistantEventState.ERROR);
			latch.countDown();

		}

		public void waitUntilReady() {

			try {
				latch.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException("Interrupted while waiting for response");
			}

		}

		private void handleEvent(AssistantEvent.AssistantEventState state) {
			// Sends the accumulated text, not just the latest chunk.
			sender.send(chatTurn.addEvent(new AssistantEvent(builder.toString(), state), targetId));
		}

	}

}
