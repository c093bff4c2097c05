package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.service.ChatGuardRail;
import fi.valnotia.ai.spring.chat.service.SimpleSkillEventMapper;
import fi.valnotia.ai.spring.chat.service.SkillEventMapper;

import java.util.List;

/**
 * Handler interface for automated regression test chat completions in AI chat systems.
 * Contains both the test case identifier and the prompt generator for regression tests.
 *
 * <p>Each implementation represents a specific test suite/configuration, identified by
 * the value returned by {@link #getTestClass()}. Multiple test cases can share the same
 * test class to test different configurations, models, or prompt variations.</p>
 */
public interface RegressionTestHandler {

    /**
     * Returns the test class identifier for this handler.
     * Test cases with the same testClass value will be grouped together.
     *
     * <p>The default implementation returns the simple class name. Can be overridden to provide
     * a more semantic identifier that's independent of the implementation class.</p>
     *
     * @return The test class identifier, defaults to the simple class name
     */
    default String getTestClass() {
        // Handlers whose classes share a simple name in different packages end up with the same
        // test class unless one overrides this.
        return this.getClass().getSimpleName();
    }

    /**
     * Creates a ChatPrompt based on the provided test case and chat events.
     *
     * @param testCase The test case being executed, or null for standard prompt generation
     * @param events The list of chat events
     * @return A ChatPrompt ready to be processed by the chat model
     */
    ChatPrompt createPrompt(RegressionTestCase testCase, List<ChatEventWrapper> events);

    /**
     * Convenience method for creating prompts without test case context.
     * Equivalent to calling createPrompt(null, events).
     *
     * @param events The list of chat events
     * @return A ChatPrompt ready to be processed by the chat model
     */
    default ChatPrompt createPrompt(List<ChatEventWrapper> events) {
        // A null test case selects standard prompt generation without regression context.
        return createPrompt(null, events);
    }

    /**
     * Returns the user identity for regression test execution.
     *
     * @return The test user identity
     */
    UserIdentity getUserIdentity();

    /**
     * Returns the maximum recursion depth for skill tool calls.
     * Defaults to 3. Override to increase or decrease the limit.
     *
     * @return the maximum number of nested skill rounds
     */
    default int getMaxSkillRecursionDepth() {
        // Handlers that do not override this allow three nested skill rounds.
        return 3;
    }

    /**
     * Returns an optional guardrail for the regression test.
     * Defaults to {@code null} (no guardrail).
     *
     * @return the guard, or {@code null}
     */
    default ChatGuardRail getGuardRail() {
        // Null means the regression run applies no guardrail.
        return null;
    }

    /**
     * Returns the event mapper used to map skill tool call results to chat events.
     * Defaults to {@link SimpleSkillEventMapper}.
     *
     * <p>Override this method to customize how skill results are transformed into chat events.</p>
     *
     * @return the skill event mapper
     */
    default SkillEventMapper getSkillEventMapper() {
        return SimpleSkillEventMapper.INSTANCE;
    }

    /**
     * Whether the regression testing supports the use of batch APIs.
     *
     * <p>Defaults to false.</p>
     *
     * @return true if batch APIs should be used when running regression testing through this handler
     */
    default boolean supportsBatchApi() {
        // Handlers that do not override this run their regression tests without the batch API.
        return false;
    }

    /**
     * The preferred size of the regression testing test batches.
     * @return The number of requests to put in batches, defaults to 100
     */
    default int getBatchSize() {
        // Handlers that do not override this put 100 requests in each batch.
        return 100;
    }
}
