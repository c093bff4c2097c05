package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.batch.BatchApi;
import fi.valnotia.ai.spring.batch.BatchRequest;
import fi.valnotia.ai.spring.batch.BatchStatus;
import fi.valnotia.ai.spring.chat.VersionInfoConfigurator;
import fi.valnotia.ai.spring.chat.event.AssistantEvent;
import fi.valnotia.ai.spring.chat.event.ChatEvent;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.event.SimpleUserEvent;
import fi.valnotia.ai.spring.chat.event.TurnEndEvent;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.ChatTurn;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;
import fi.valnotia.ai.spring.chat.regression.model.ManualTestRequest;
import fi.valnotia.ai.spring.chat.regression.model.ManualTestResult;
import fi.valnotia.ai.spring.chat.regression.model.PromptConfiguration;
import fi.valnotia.ai.spring.chat.regression.model.RegressionTestBatchMetadata;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseRequest;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseTurn;
import fi.valnotia.ai.spring.chat.regression.model.TestExecutionStatus;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestCaseRepository;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestExecutionRepository;
import fi.valnotia.ai.spring.chat.service.ChatService;
import fi.valnotia.ai.spring.util.Ref;
import fi.valnotia.utils.ContextUtils;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Orchestrates regression test execution: loading test cases, running them against
 * the current AI setup, and persisting results. Routes test cases to the correct
 * {@link RegressionTestHandler} based on their {@code testClass}.
 * <p>
 * Test cases store only the prompt inputs (events). The handler reconstructs the full
 * prompt (system messages) at execution time, allowing prompt template changes to
 * automatically apply to existing test cases.
 * <p>
 * For handlers supporting the batch API, test cases with exactly one trigger turn are
 * submitted via {@link BatchApi} for asynchronous execution and other test cases are
 * skipped. Other handlers use synchronous completions.
 */
@Service
@ConditionalOnBean(AbstractRegressionTestController.class)
public class RegressionTestService implements DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(RegressionTestService.class);
    public static final String SIMULATED_ID = "simulated";

    private final Map<String, RegressionTestHandler> handlersByTestClass;
    private final RegressionTestCaseRepository testCaseRepository;
    private final RegressionTestExecutionRepository executionRepository;
    private final ChatRepository chatRepository;
    private final BatchApi batchApi;
    private final ChatService chatService;
    private final ExecutorService executor;
    private final boolean persistChats;

    public RegressionTestService(List<RegressionTestHandler> handlers,
            RegressionTestCaseRepository testCaseRepository,
            RegressionTestExecutionRepository executionRepository,
            ChatRepository chatRepository,
            BatchApi batchApi,
            ChatService chatService,
            @Value("${regression-test.concurrency:4}") int concurrency,
            @Value("${regression-test.persist-chats:false}") boolean persistChats) {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two handlers
        // reporting the same test class make construction fail instead of one silently replacing
        // the other.
        this.handlersByTestClass = handlers.stream()
                .collect(Collectors.toMap(RegressionTestHandler::getTestClass, Function.identity()));
        this.testCaseRepository = testCaseRepository;
        this.executionRepository = executionRepository;
        this.chatRepository = chatRepository;
        this.batchApi = batchApi;
        this.chatService = chatService;
        this.persistChats = persistChats;
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past the concurrency value and every submission is accepted and waits its turn. A
        // concurrency below 1 makes the constructor throw IllegalArgumentException.
        this.executor = new ThreadPoolExecutor(concurrency, concurrency,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>());
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    /**
     * Runs all test cases matching the given test class and optional categories.
     * If a prompt override is provided, it replaces the specified parts of the
     * generated prompt (system message and/or user messages) for all test cases.
     * <p>
     * When the handler supports batch API, test cases with exactly one trigger turn
     * are submitted as batch requests for asynchronous execution; test cases with
     * any other number of trigger turns are skipped. For non-batch handlers all
     * test cases use synchronous completions.
     *
     * @param testClass      fully qualified class name identifying the test type
     * @param categories     optional list of categories to filter by, null or empty runs all
     * @param testCaseIds    optional list of specific test case IDs to run
     * @param promptOverride optional prompt configuration override, null uses defaults
     * @return list of execution records — synchronous results for completed tests,
     *         pending records for batch-submitted tests
     */
    public List<RegressionTestExecution> run(String testClass, List<String> categories, List<Long> testCaseIds,
            PromptConfiguration promptOverride) {
        RegressionTestHandler handler = getHandler(testClass);
        List<RegressionTestCase> testCases = resolveTestCases(testClass, categories, testCaseIds);

        if (testCases.isEmpty()) {
            LOG.info("No test cases found for testClass={}", testClass);
            return List.of();
        }

        LOG.info("Running {} test cases for testClass={}", testCases.size(), testClass);

        // Batch handlers return PENDING records here. Their results arrive later through
        // BatchRegressionTestResultHandler.
        if (handler.supportsBatchApi()) {
            return runWithBatchSupport(handler, testCases, promptOverride);
        }

        return runTestCases(handler, testCases, promptOverride);
    }

    private List<RegressionTestCase> resolveTestCases(String testClass, List<String> categories, List<Long> testCaseIds) {
        List<RegressionTestCase> testCases = testCaseRepository.findByTestClass(testClass);

        // Both filters apply together. A null or empty list means no filtering on that field. Ids
        // that belong to another test class are dropped silently because the base list is already
        // limited to testClass.
        if (testCaseIds != null && ! testCaseIds.isEmpty()) {
            testCases = testCases.stream()
                    .filter(tc -> testCaseIds.contains(tc.getId()))
                    .toList();
        }

        if (categories != null && ! categories.isEmpty()) {
            testCases = testCases.stream()
                    .filter(tc -> categories.contains(tc.getCategory()))
                    .toList();
        }

        return testCases;
    }

    /**
     * Runs a single test case identified by its ID. The test class is determined
     * automatically from the test case.
     *
     * @param testCaseId     the test case ID to run
     * @param promptOverride optional prompt configuration override, null uses defaults
     * @return the execution result; never null (throws if test case not found)
     * @throws IllegalArgumentException if the test case does not exist
     */
    public RegressionTestExecution run(long testCaseId, PromptConfiguration promptOverride) {
        RegressionTestCase testCase = testCaseRepository.findById(testCaseId)
                .orElseThrow(() -> new IllegalArgumentException("Test case not found: %s".formatted(testCaseId)));
        RegressionTestHandler handler = getHandler(testCase.getTestClass());
        // A single run is always synchronous, even for handlers that support the batch API, and
        // there is no check on the trigger count.
        return executeSyncTestCase(handler, testCase, promptOverride);
    }

    private List<RegressionTestExecution> runTestCases(RegressionTestHandler handler,
            List<RegressionTestCase> testCases, PromptConfiguration promptOverride) {
        LOG.info("Running {} test cases", testCases.size());
        List<Future<RegressionTestExecution>> futures = new ArrayList<>();

        for (RegressionTestCase testCase : testCases) {
            futures.add(executor.submit(() -> {
                // Each task runs on a pool thread, so the context is ensured there and closed when
                // the task returns.
                try (ContextUtils.ContextCloser ctx = ContextUtils.ensureContext()) {
                    return executeSyncTestCase(handler, testCase, promptOverride);
                }
            }));
        }

        List<RegressionTestExecution> executions = new ArrayList<>();
        // Results are collected in submission order. A failed task is logged and left out, so the
        // list can be shorter than the input. On interrupt the flag is restored and collection
        // stops, but the queued tasks still run and save their executions.
        for (Future<RegressionTestExecution> future : futures) {
            try {
                executions.add(future.get());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOG.error("Interrupted while waiting for test case execution", e);
                break;
            } catch (ExecutionException | RuntimeException e) {
                LOG.error("Test case execution failed", e);
            }
        }

        return executions;
    }

    private List<RegressionTestExecution> runWithBatchSupport(RegressionTestHandler handler,
            List<RegressionTestCase> testCases, PromptConfiguration promptOverride) {
        List<RegressionTestExecution> executions = new ArrayList<>();
        BatchRequest batchRequest = null;

        for (RegressionTestCase testCase : testCases) {
            List<TestCaseTurn> turns = testCase.getTurns();
            long triggerCount = turns.stream().filter(TestCaseTurn.TriggerTurn.class::isInstance).count();

            if (triggerCount != 1) {
                LOG.warn("Skipping batch test case {} — has {} trigger turns, expected 1",
                        testCase.getId(), triggerCount);
                continue;
            }

            // The pending execution is saved before its batch item is built so the metadata and
            // the item key can carry its generated id.
            RegressionTestExecution execution = createPendingExecution(testCase);
            executions.add(execution);

            // takeWhile stops at the first non-static turn, so only the history before the single
            // trigger goes into the metadata. Static turns after the trigger are left out.
            List<TestCaseTurn.StaticTurn> staticHistory = turns.stream()
                    .takeWhile(TestCaseTurn.StaticTurn.class::isInstance)
                    .map(TestCaseTurn.StaticTurn.class::cast)
                    .toList();

            RegressionTestBatchMetadata metadata = new RegressionTestBatchMetadata(
                    OffsetDateTime.now(),
                    execution.getId(),
                    testCase.getId(),
                    handler.getTestClass(),
                    0,
                    staticHistory);

            BatchRequest.BatchItem item = createBatchItem(handler, testCase, turns, metadata, promptOverride);

            // A request is opened lazily with the model of its first item. Later items are added
            // to it whatever model their own prompt uses.
            if (batchRequest == null) {
                batchRequest = batchApi.createBatchRequest(BatchRegressionTestResultHandler.class,
                        item.getPrompt().model());
            }

            batchRequest.add(item);

            // The request is flushed as soon as it reaches the handler's batch size. For example,
            // a batch size of 50 and 120 eligible cases gives submissions of 50, 50 and 20.
            if (batchRequest.size() >= handler.getBatchSize()) {
                submitBatch(batchRequest);
                batchRequest = null;
            }
        }

        // Submit any remaining items that didn't fill a complete batch
        if (batchRequest != null && ! batchRequest.isEmpty()) {
            submitBatch(batchRequest);
        }

        return executions;
    }

    private BatchRequest.BatchItem createBatchItem(RegressionTestHandler handler, RegressionTestCase testCase,
            List<TestCaseTurn> turns, RegressionTestBatchMetadata metadata, PromptConfiguration promptOverride) {
        // The key joins the test case id and the execution id, for example regression_12_345, so
        // each execution gets its own key even when the same case runs repeatedly.
        return BatchRequest.BatchItem.builder(() -> createPrompt(handler, testCase, turns, promptOverride))
                .withKey("regression_%d_%d".formatted(testCase.getId(), metadata.executionId()))
                .withMetadata(metadata)
                .build();
    }

    private ChatPrompt createPrompt(RegressionTestHandler handler, RegressionTestCase testCase,
            List<TestCaseTurn> turns, PromptConfiguration promptOverride) {
        List<ChatEventWrapper> events = buildSimulatedEvents(turns);
        ChatPrompt prompt = handler.createPrompt(testCase, events);

        if (promptOverride != null) {
            prompt = promptOverride.applyTo(prompt);
        }

        return prompt;
    }

    private void submitBatch(BatchRequest batchRequest) {
        // A failed submission is only logged. The executions already saved as PENDING stay pending
        // and are still returned to the caller.
        try {
            BatchStatus status = batchRequest.submit();
            LOG.info("Submitted regression test batch: batchId={}, items={}, status={}",
                    status.batchId(), batchRequest.size(), status.status());
        } catch (RuntimeException e) {
            LOG.error("Failed to submit regression test batch of {} items", batchRequest.size(), e);
        }
    }

    private RegressionTestExecution createPendingExecution(RegressionTestCase testCase) {
        RegressionTestExecution execution = new RegressionTestExecution(testCase,
                VersionInfoConfigurator.getAppVersion());
        execution.setStatus(TestExecutionStatus.PENDING);
        return executionRepository.save(execution);
    }

    private RegressionTestExecution executeSyncTestCase(RegressionTestHandler handler,
            RegressionTestCase testCase, PromptConfiguration promptOverride) {
        RegressionTestExecution execution = new RegressionTestExecution(testCase,
                VersionInfoConfigurator.getAppVersion());
        execution.setStatus(TestExecutionStatus.RUNNING);
        // The execution is saved as RUNNING before any model call so it has an id and is visible
        // while running. It is saved again at the end with its final state.
        execution = executionRepository.save(execution);

        // The chat is created outside the try block. If creating it throws, the exception
        // propagates and the execution stays RUNNING.
        Chat chat = createChat(handler);

        try {
            List<TestCaseTurn> turns = testCase.getTurns();
            List<String> responses = new ArrayList<>();
            Ref<PromptConfiguration> capturedConfig = new Ref<>();

            for (TestCaseTurn turn : turns) {
                switch (turn) {
                    case TestCaseTurn.StaticTurn s -> recordStaticHistoryTurn(chat, s.userMessage(),
                            s.assistantMessage());
                    case TestCaseTurn.TriggerTurn t -> {
                        ChatTurn chatTurn = executeTrigger(handler, testCase, chat, t.userMessage(),
                                promptOverride, capturedConfig);
                        responses.add(extractResponse(chatTurn));
                        // This is overwritten on every trigger, so the model of the last trigger
                        // is the one recorded.
                        execution.setModel(chatTurn.getModel().name());
                    }
                }
            }

            execution.setChatId(chat.getChatId());
            execution.setModelResponseList(responses);
            execution.setPromptConfiguration(capturedConfig.get());
            execution.setStatus(TestExecutionStatus.COMPLETED);
            LOG.info("Completed test case: {} ({}) — {} turns", testCase.getTitle(),
                    testCase.getTestClass(), responses.size());
        } catch (RuntimeException e) {
            execution.setStatus(TestExecutionStatus.FAILED);
            LOG.error("Failed test case: {} ({})", testCase.getTitle(), testCase.getTestClass(), e);
        }

        // The chat is saved on success and on failure alike. A save error is logged and does not
        // change the execution status.
        if (persistChats) {
            try {
                chatRepository.save(chat);
            } catch (RuntimeException e) {
                LOG.error("Failed to persist chat {} for test case {}", chat.getChatId(), testCase.getId(), e);
            }
        }

        return executionRepository.save(execution);
    }

    private Chat createChat(RegressionTestHandler handler) {
        if (persistChats) {
            return chatRepository.createChat(handler.getTestClass(), handler.getUserIdentity());
        }
        // Without persistence the chat exists only in memory. Its chat id is still recorded on the
        // execution.
        return new Chat(handler.getUserIdentity(), handler.getTestClass(), Map.of());
    }

    private static void recordStaticHistoryTurn(Chat chat, String userMessage, String assistantMessage) {
        ChatTurn.ChatTurnBuilder turn = chat.newTurn();
        turn.addEvent(new SimpleUserEvent(userMessage));
        turn.addEvent(new AssistantEvent(assistantMessage, AssistantEvent.AssistantEventState.DONE));
        turn.addEvent(new TurnEndEvent());
        turn.finish();
    }

    private ChatTurn executeTrigger(RegressionTestHandler handler, RegressionTestCase testCase,
            Chat chat, String userMessage, PromptConfiguration promptOverride,
            Ref<PromptConfiguration> capturedConfig) {
        ChatTurn.ChatTurnBuilder chatTurn = chat.newTurn();
        return chatService.handleChatTurn(chatTurn, new SimpleUserEvent(userMessage),
                handler.getMaxSkillRecursionDepth(), events -> {
                    // testCase is null only for manual runs with custom messages. Those use the
                    // handler's overload that takes events alone.
                    ChatPrompt prompt = testCase != null
                            ? handler.createPrompt(testCase, events)
                            : handler.createPrompt(events);
                    if (promptOverride != null) {
                        prompt = promptOverride.applyTo(prompt);
                    }
                    // Only the first prompt built during the run is captured. Later prompts for
                    // further triggers or skill recursion leave it unchanged. Manual tests pass
                    // null to skip capturing.
                    if (capturedConfig != null && capturedConfig.get() == null) {
                        capturedConfig.set(PromptConfiguration.from(prompt));
                    }
                    return prompt;
                }, handler.getSkillEventMapper(), handler.getGuardRail());
    }

    /**
     * Joins the non-empty assistant messages of the turn, one per line.
     */
    private static String extractResponse(ChatTurn turn) {
        return turn.getEvents().stream()
                .map(e -> e.toEventWrapper().event())
                .filter(AssistantEvent.class::isInstance)
                .map(AssistantEvent.class::cast)
                .map(AssistantEvent::message)
                .filter(msg -> ! msg.isEmpty())
                .collect(Collectors.joining("\n"));
    }

    /**
     * Builds a preview of the prompt that would be sent to the AI model for the given
     * test case, using the conversation events up to the first trigger turn. Does not
     * execute the prompt against the model.
     *
     * @param testCaseId the test case ID
     * @return a {@link ChatPrompt} containing the full prompt (messages, model, tools, etc.)
     * @throws IllegalArgumentException if the test case does not exist or has no test class handler
     */
    public ChatPrompt getPromptPreview(long testCaseId) {
        RegressionTestCase testCase = testCaseRepository.findById(testCaseId)
                .orElseThrow(() -> new IllegalArgumentException("Test case not found: %s".formatted(testCaseId)));
        RegressionTestHandler handler = getHandler(testCase.getTestClass());
        List<ChatEventWrapper> events = buildSimulatedEvents(testCase.getTurns());
        // No prompt override is applied, so the preview shows the handler's default prompt.
        return handler.createPrompt(testCase, events);
    }

    /**
     * Builds simulated events from the turn structure: static turns become
     * user/assistant events, and the first trigger turn becomes the final user
     * message that needs a real AI response.
     */
    private static List<ChatEventWrapper> buildSimulatedEvents(List<TestCaseTurn> turns) {
        List<ChatEventWrapper> events = new ArrayList<>();

        // Only turns up to the first trigger are used. With no trigger, all static turns are
        // returned and no final user message is added.
        for (TestCaseTurn turn : turns) {
            switch (turn) {
                case TestCaseTurn.StaticTurn s -> {
                    events.add(toSimulatedEventWrapper(new SimpleUserEvent(s.userMessage())));
                    events.add(toSimulatedEventWrapper(
                            new AssistantEvent(s.assistantMessage(), AssistantEvent.AssistantEventState.DONE)));
                }
                case TestCaseTurn.TriggerTurn t -> {
                    events.add(toSimulatedEventWrapper(new SimpleUserEvent(t.userMessage())));
                    return events;
                }
            }
        }

        return events;
    }

    /**
     * Executes a manual test against the current prompt configuration. Either a test case ID
     * or custom messages must be provided. The entire conversation including all triggers
     * is executed and all responses are collected.
     *
     * @param request the manual test request with handler identifier and either a test case ID
     *                or custom messages
     * @return the execution result with chat ID and all model responses
     * @throws IllegalArgumentException if no handler is registered for the given identifier
     *                                  or if neither testCaseId nor messages is provided
     */
    public ManualTestResult executeManualTest(ManualTestRequest request) {
        if (request.testClass() == null || request.testClass().isBlank()) {
            throw new IllegalArgumentException("testClass must be provided");
        }
        RegressionTestHandler handler = getHandler(request.testClass());
        RegressionTestCase testCase = loadTestCase(request);

        PromptConfiguration promptOverride = request.hasPromptOverrides()
                ? request.toPromptConfiguration()
                : null;

        List<ManualTestRequest.ManualTestMessage> customMessages = request.messages();
        boolean hasCustomMessages = customMessages != null && ! customMessages.isEmpty();

        if (testCase == null && ! hasCustomMessages) {
            throw new IllegalArgumentException("Either testCaseId or messages must be provided");
        }

        // Manual runs always use an in-memory chat and never persist it, whatever persistChats
        // says.
        Chat chat = new Chat(handler.getUserIdentity(), handler.getTestClass(), Map.of());
        List<String> responses = new ArrayList<>();
        String usedModel = null;

        try {
            // Custom messages take precedence. When both are given, the loaded test case only
            // selects the createPrompt overload in executeTrigger.
            List<TestCaseTurn> turns = hasCustomMessages ? toTurns(customMessages) : testCase.getTurns();

            for (TestCaseTurn turn : turns) {
                switch (turn) {
                    case TestCaseTurn.StaticTurn s -> recordStaticHistoryTurn(chat, s.userMessage(),
                            s.assistantMessage());
                    case TestCaseTurn.TriggerTurn t -> {
                        ChatTurn chatTurn = executeTrigger(handler, testCase, chat, t.userMessage(), promptOverride, null);
                        responses.add(extractResponse(chatTurn));
                        usedModel = chatTurn.getModel().name();
                    }
                }
            }

            LOG.info("Manual test completed: testClass={}, testCaseId={}, chatId={}, triggers={}",
                    request.testClass(), request.testCaseId(), chat.getChatId(), responses.size());
        } catch (RuntimeException e) {
            LOG.error("Manual test failed: testClass={}, testCaseId={}", request.testClass(), request.testCaseId(), e);
            // Responses from triggers that did succeed are discarded. usedModel may still hold the
            // model of an earlier successful trigger.
            return new ManualTestResult(chat.getChatId(), usedModel, List.of(), true);
        }

        return new ManualTestResult(chat.getChatId(), usedModel, responses, false);
    }

    /**
     * Loads a test case from manual test request, validating that it belongs to the
     * requested test class.
     *
     * @param request the manual test request
     * @return the test case, or null if not provided
     */
    private RegressionTestCase loadTestCase(ManualTestRequest request) {
        if (request.testCaseId() == null) {
            return null;
        }
        RegressionTestCase testCase = testCaseRepository.findById(request.testCaseId())
                .orElseThrow(() -> new IllegalArgumentException(
                        "Test case not found: %s".formatted(request.testCaseId())));
        // testClass was checked for null and blank at the start, so equals cannot be called with a
        // missing class.
        if (! testCase.getTestClass().equals(request.testClass())) {
            throw new IllegalArgumentException("Test case %d does not belong to testClass %s"
                    .formatted(request.testCaseId(), request.testClass()));
        }
        return testCase;
    }

    private static List<TestCaseTurn> toTurns(List<ManualTestRequest.ManualTestMessage> messageRequests) {
        List<Message> messages = messageRequests.stream()
                .map(m -> new Message(m.role(), m.content()))
                .toList();
        return TestCaseTurn.fromMessages(messages);
    }

    /**
     * Retrieves a test case by ID.
     */
    public RegressionTestCase getTestCase(long testCaseId) {
        return testCaseRepository.findById(testCaseId)
                .orElseThrow(() -> new IllegalArgumentException("Test case not found: %s".formatted(testCaseId)));
    }

    /**
     * Creates a new test case for the given test class.
     */
    @Transactional
    public RegressionTestCase createTestCase(String testClass, TestCaseRequest request) {
        int latestVersion = testCaseRepository.findMaxVersionByTestClass(testClass);
        // A maximum of 0 is raised to 1, so versions start at 1. Any other maximum is reused as
        // is, so with a current maximum of 3 the new case gets version 3.
        if (latestVersion == 0) latestVersion = 1;
        RegressionTestCase testCase = new RegressionTestCase(testClass, latestVersion, request.tag(),
                request.title(), request.category(), request.toMessages());
        return testCaseRepository.save(testCase);
    }

    /**
     * Updates an existing test case.
     */
    @Transactional
    public RegressionTestCase updateTestCase(long testCaseId, TestCaseRequest request) {
        RegressionTestCase testCase = getTestCase(testCaseId);
        testCase.update(request.tag(), request.title(), request.category(), request.toMessages(),
                testCase.getVersion() + 1);
        return testCaseRepository.save(testCase);
    }

    /**
     * Deletes a test case.
     */
    @Transactional
    public void deleteTestCase(long testCaseId) {
        RegressionTestCase testCase = getTestCase(testCaseId);
        testCaseRepository.delete(testCase);
    }

    /**
     * Retrieves all test cases for a given test class.
     */
    public List<RegressionTestCase> getTestCases(String testClass) {
        return testCaseRepository.findByTestClass(testClass);
    }

    /**
     * Retrieves the latest execution for each test case in the given list.
     *
     * @param testCaseIds list of test case IDs
     * @return map of test case ID to latest execution (entries present only for test cases with executions)
     */
    public Map<Long, RegressionTestExecution> getLatestExecutions(List<Long> testCaseIds) {
        // An empty id list returns an empty map without querying the repository.
        if (testCaseIds.isEmpty()) {
            return Map.of();
        }
        // toMap throws IllegalStateException if the repository returns more than one execution for
        // the same test case.
        return executionRepository.findLatestByTestCaseIds(testCaseIds).stream()
                .collect(Collectors.toMap(e -> e.getTestCase().getId(), Function.identity()));
    }

    /**
     * Returns whether chat persistence is enabled for regression test runs.
     *
     * @return true if chats are set to be persisted
     */
    public boolean isChatPersistenceEnabled() {
        return persistChats;
    }

    /**
     * Retrieves the most recent executions for a test case.
     */
    public List<RegressionTestExecution> getRecentExecutions(long testCaseId, int limit) {
        // PageRequest.of rejects a limit below 1 with IllegalArgumentException.
        return executionRepository.findRecentByTestCaseId(testCaseId, PageRequest.of(0, limit));
    }

    private RegressionTestHandler getHandler(String testClass) {
        // A class with no registered handler, including null, is rejected with
        // IllegalArgumentException.
        return Optional.ofNullable(handlersByTestClass.get(testClass))
                .orElseThrow(() -> new IllegalArgumentException(
                        "No regression test handler registered for testClass: %s".formatted(testClass)));
    }

    private static ChatEventWrapper toSimulatedEventWrapper(ChatEvent event) {
        // Simulated events share one fixed id in all three id fields and are stamped with the time
        // they are built.
        return new ChatEventWrapper(OffsetDateTime.now(), SIMULATED_ID, SIMULATED_ID, SIMULATED_ID, event);
    }
}
