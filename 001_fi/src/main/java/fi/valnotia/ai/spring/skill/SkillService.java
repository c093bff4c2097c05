/*
 * Runs the function calls of a ChatResponse as skills. For each call, apply finds the SkillPrompt
 * that the response's prompt holds for the function name, and looks up the Skill by that prompt's
 * skill name among the injected skills. It swaps in an LLM-backed mock when an enabled mock
 * configuration exists, and starts the run on a cached daemon thread pool with a timeout. After
 * all runs have started, it waits for them in call order and returns one SkillResult per run.
 * SkillResult.toMessage turns those results into a user message.
 */
package fi.valnotia.ai.spring.skill;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.ChatResponse;
import fi.valnotia.ai.spring.chat.FunctionCall;
import fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParser;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.prompt.MessageContent;
import fi.valnotia.ai.spring.chat.prompt.content.ToolResultContent;
import fi.valnotia.ai.spring.skill.mock.LlmMockSkillConfigurationRepository;
import fi.valnotia.ai.spring.skill.mock.LlmSkill;
import fi.valnotia.ai.spring.skill.mock.entity.LlmMockSkillConfiguration;
import fi.valnotia.utils.ContextUtils;
import fi.valnotia.utils.attribute.ContextAttribute;
import fi.valnotia.utils.attribute.TypedAttribute;

import io.swagger.v3.core.util.Json;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * See {@link Skill} for overview.
 */
@Component
public class SkillService {
	private static final Logger LOG = LoggerFactory.getLogger(SkillService.class);

	/**
	 * Set for the whole of apply and restored when apply returns.
	 */
	public static final ContextAttribute<ChatResponse> CONTEXT_CHAT_RESPONSE = new ContextAttribute<>(
			"%s.chatResponse".formatted(SkillService.class.getSimpleName()), ChatResponse.class);

	/**
	 * Set only for the iteration that prepares and starts one call, then restored to its previous
	 * value.
	 */
	public static final ContextAttribute<FunctionCall> CONTEXT_FUNCTION_CALL = new ContextAttribute<>(
			"%s.functionCall".formatted(SkillService.class.getSimpleName()), FunctionCall.class);
	/**
	 * Used when a SkillPrompt has no timeout. Subclasses can change it through getDefaultTimeout.
	 */
	private static final Duration TIMEOUT_DEFAULT = Duration.ofSeconds(30);

	/**
	 * onStart runs on the worker thread. onComplete and onError run on whichever thread first
	 * settles the run, which may be the worker or the thread waiting in getResult.
	 */
	public interface SkillExecutionListener {
		void onStart(SkillPrompt skillPrompt);

		default void onComplete(SkillPrompt skillPrompt, SkillResult result) {
		}

		default void onError(SkillPrompt skillPrompt, Throwable throwable) {
		}
	}

	/**
	 * createExecutor runs during field initialization, before any constructor body, so an override
	 * cannot rely on fields set in a constructor.
	 */
	private final Executor executor = createExecutor();
	private final Map<String, Skill<?, ?>> skills;
	private final ChatApi chatApi;
	private final LlmMockSkillConfigurationRepository mockConfigurations;

	@Autowired
	public SkillService(List<Skill<?, ?>> skills, ChatApi chatApi, LlmMockSkillConfigurationRepository mockConfigurations) {
		// Collectors.toMap throws IllegalStateException on duplicate keys, so two skills with the
		// same simple class name fail construction.
		this.skills = skills.stream().collect(Collectors.toMap(Skill::getName, Function.identity()));
		this.chatApi = chatApi;
		this.mockConfigurations = mockConfigurations;

		// Pass skill specs to parser
		ChatPromptTemplateParser.initSkills(skills);
	}

	protected Duration getDefaultTimeout() {
		return TIMEOUT_DEFAULT;
	}

	protected Executor createExecutor() {
		// Daemon threads, wrapped to carry the caller's context
		return ContextUtils.makeContextAware(Executors.newCachedThreadPool((r) -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setDaemon(true);
			return t;
		}));
	}

	public List<SkillResult> apply(ChatResponse response) throws SkillException {
		// The lambda implements only onStart, so the run gets no-op listener callbacks.
		return apply(response, (SkillPrompt skillPrompt) -> {
		});
	}

	public List<SkillResult> apply(ChatResponse response, SkillExecutionListener listener) throws SkillException {
		try (ContextUtils.ContextCloser c = ContextUtils.ensureContext()) {
			try (TypedAttribute.ValueRestorer<ChatResponse> r = CONTEXT_CHAT_RESPONSE.setForScope(response)) {
				final List<SkillRun<?, ?>> skillRuns = new ArrayList<>();

				for (FunctionCall functionCall : response.getFunctionCalls()) {
					try (TypedAttribute.ValueRestorer<FunctionCall> f = CONTEXT_FUNCTION_CALL.setForScope(functionCall)) {
						// Calls with no matching skill prompt produce no result, so the returned
						// list can be shorter than the response's function calls.
						SkillPrompt skillPrompt = response.getPrompt().getSkillPrompt(functionCall.getFunctionName());
						if (skillPrompt == null) {
							// No skill prompt for this function: skip it
							continue;
						}

						Skill<?, ?> skill = skills.get(skillPrompt.skillName());
						if (skill == null) {
							// Thrown before any remaining calls are examined.
							throw new SkillException("Unknown skill: %s".formatted(functionCall.getFunctionName()));
						}

						SkillRun<?, ?> run = new SkillRun<>(skillPrompt, mockOrSelf(skill), functionCall, listener);
						// Every run is started before any is waited on, so the skills run
						// concurrently.
						run.execute(executor);
						skillRuns.add(run);
					}
				}

				// Returns a list of tool results corresponding to the functions calls in the response
				return skillRuns.stream().map(SkillRun::getResult).toList();
			}
		}
	}

	/**
	 * An enabled mock configuration with the skill's name has the skill's calls answered by its model
	 * and prompt, with the skill's own parameter and result types.
	 */
	private <T, R> Skill<T, R> mockOrSelf(Skill<T, R> skill) {
		// An absent prompt is passed to the mock as an empty string. A disabled or missing
		// configuration returns the skill unchanged.
		return mockConfigurations.findBySkillName(skill.getName())
				.filter(LlmMockSkillConfiguration::isEnabled)
				.<Skill<T, R>>map(c -> new LlmSkill<>(skill.getParameterType(), skill.getResultType(), chatApi, c.getModel(),
						c.getPrompt().orElse("")))
				.orElse(skill);
	}

	/**
	 * Tracks one function call from submission to its SkillResult. Whichever of done or fail runs
	 * first under the lock fixes the result.
	 */
	private class SkillRun<T, R> {
		private final Skill<T, R> skill;
		private final SkillPrompt skillPrompt;
		private final FunctionCall functionCall;
		private final SkillExecutionListener listener;

		/**
		 * Stays null until the first done or fail call. Volatile so that getResult sees a value
		 * written by the worker thread.
		 */
		private volatile SkillResult result;

		private Future<Void> future;

		public SkillRun(SkillPrompt skillPrompt, Skill<T, R> skill, FunctionCall functionCall,
				SkillExecutionListener listener) {
			this.skillPrompt = skillPrompt;
			this.skill = skill;
			this.functionCall = functionCall;
			this.listener = listener;
		}

		public void execute(Executor executor) {
			final Duration timeout = skillPrompt.timeout().orElse(getDefaultTimeout());

			// Execute asynchronously with timeout
			future = CompletableFuture.runAsync(this::run, executor).orTimeout(timeout.toMillis(),
					TimeUnit.MILLISECONDS);
		}

		/**
		 * Only RuntimeException is caught here. Any other Throwable completes the future
		 * exceptionally and reaches fail through getResult.
		 */
		private void run() {
			try {
				listener.onStart(skillPrompt);

				// Converts the call's argument data into the skill's parameter type using its
				// function spec.
				final T parameters = functionCall.toResult(skill.getFunctionSpec());
				final R value = skill.apply(parameters);

				done(value);
			} catch (RuntimeException e) {
				fail(e);
			}
		}

		public SkillResult getResult() {
			if (future == null) {
				throw new IllegalStateException("Call execute(Executor) first!");
			}

			// Wait for execution to finish; might throw InterruptedException and ExecutionException
			try {
				// If the skill finishes late but before this wait, done has already set the
				// result. For example, with a 30-second timeout, a skill finishing at 35 seconds
				// and a wait starting at 40 seconds, the success is kept and the timeout is only
				// logged by fail.
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				if (e instanceof InterruptedException) {
					// Restores the interrupt flag, because catching InterruptedException clears
					// it.
					Thread.currentThread().interrupt();
				}
				fail(e);
			}

			return result;
		}

		private synchronized void done(Object value) {
			if (result != null) {
				// A failure (e.g. a timeout) happened first
				return;
			}

			final MessageContent content;
			// Any value that is not a MessageContent is sent as pretty-printed JSON text, while
			// the raw value is still kept in SkillResult.value.
			if (value instanceof MessageContent mc) {
				content = mc;
			} else {
				content = MessageContent.text(Json.pretty(value));
			}

			result = new SkillResult(
					Optional.empty(),
					skillPrompt,
					value,
					MessageContent.toolResult(functionCall.getToolCallId(), content));
			listener.onComplete(skillPrompt, result);
		}

		public synchronized void fail(Exception e) {
			if (result != null) {
				// A result already exists: ignore the late failure
				LOG.warn("Running {} failed after a successfull completion: ignoring", skill.getName(), e);
				return;
			}

			Throwable cause = e;
			// Unwraps one level so that a SkillException or TimeoutException thrown inside the run
			// is recognized below.
			if (cause instanceof ExecutionException) {
				if (cause.getCause() != null) {
					cause = cause.getCause();
				}
			}

			SkillException error = null;
			String llmError = "unexpected failure";

			// For example, an IllegalStateException("db down") reaches the model only as
			// "unexpected failure" and is kept as the cause of a new SkillException.
			if (cause instanceof SkillException se) {
				// SENSITIVE: we pass this to the llm as the tool call result as is
				llmError = cause.getMessage();
				error = se;
			} else if (cause instanceof TimeoutException) {
				llmError = "tool call timed out";
			}

			if (error == null) {
				error = new SkillException(llmError, cause);
			}

			// Receives the unwrapped cause and is called while the lock is still held, before the
			// result is set.
			listener.onError(skillPrompt, cause);

			result = new SkillResult(
					Optional.of(error),
					skillPrompt,
					null,
					MessageContent.toolResult(functionCall.getToolCallId(), llmError));
		}
	}

	/**
	 * On failure, error holds the SkillException and value is null.
	 */
	public record SkillResult(
			Optional<SkillException> error,
			SkillPrompt prompt,
			Object value,
			ToolResultContent toolResult) {

		/**
		 * Throws the stored SkillException for a failed run, so call success first when a failure
		 * should not throw.
		 */
		public Object value() {
			if (error.isPresent()) {
				throw error.get();
			}

			return value;
		}

		public boolean success() {
			return error.isEmpty();
		}

		public static Message toMessage(Collection<? extends SkillResult> skillResults,
				MessageContent... moreContent) {
			// Tool results first
			List<MessageContent> contents = new ArrayList<>(skillResults.size() + moreContent.length);
			// The tool results keep the order of the collection, and the extra content follows
			// them.
			for (SkillResult skillResult : skillResults) {
				contents.add(skillResult.toolResult());
			}

			// Add more content after the skill tool results
			contents.addAll(Arrays.asList(moreContent));

			return Message.user(contents);
		}
	}
}
