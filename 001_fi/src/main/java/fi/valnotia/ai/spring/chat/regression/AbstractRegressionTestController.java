/*
 * Exposes REST endpoints for importing regression test cases from Excel, running them, editing
 * them, previewing prompts, listing executions and downloading results, and turns the service
 * entities into the response records at the bottom. Each endpoint hands its work to
 * RegressionTestService, RegressionTestImportService or RegressionTestExportService, then maps the
 * entities into records. Run summaries and execution lists pair each trigger turn of a test case
 * with the model responses stored on the execution, in order. Any IllegalArgumentException that
 * reaches a handler becomes a 400 response carrying the exception message, unless the import
 * endpoint's own catch handles it first.
 */
package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;
import fi.valnotia.ai.spring.chat.regression.model.ManualTestRequest;
import fi.valnotia.ai.spring.chat.regression.model.ManualTestResult;
import fi.valnotia.ai.spring.chat.regression.model.PromptConfiguration;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseRequest;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseTurn;
import fi.valnotia.ai.spring.chat.regression.model.TestExecutionStatus;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.server.ResponseStatusException;

/**
 * Abstract base class for regression test controllers providing common REST endpoints
 * for controlling regression tests, managing test cases, and retrieving test executions.
 * <p>
 * Subclasses can extend this class to leverage the common endpoints provided by {@link RegressionTestService}.
 * This class handles the HTTP request/response mapping.
 * </p>
 */
public abstract class AbstractRegressionTestController {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractRegressionTestController.class);
    /**
     * Formats the server's local time as year, month and day, a dash, then hour, minute and second
     * with no separators, for the download filename.
     */
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /**
     * Subclasses inherit these services and can reuse them in their own endpoints.
     */
    protected final RegressionTestService regressionTestService;
    protected final RegressionTestImportService importService;
    protected final RegressionTestExportService exportService;

    public AbstractRegressionTestController(RegressionTestService regressionTestService,
                                             RegressionTestImportService importService,
                                             RegressionTestExportService exportService) {
        this.regressionTestService = regressionTestService;
        this.importService = importService;
        this.exportService = exportService;
    }

    // =========================================================================
    // Import / Run / Download endpoints
    // =========================================================================

    @PostMapping(value = "/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public ImportResult importTestCases(@RequestParam("testClass") String testClass,
                                         @RequestPart MultipartFile file) {
        // Validation runs before the stream is read, and its IllegalArgumentException reaches
        // handleIllegalArgument, so the client gets the specific message.
        validateInputFile(file);

        try {
            return ImportResult.from(importService.importFromExcel(testClass, file.getInputStream()));
        } catch (RuntimeException | IOException e) {
            LOG.error("Failed to read uploaded Excel file for testClass={}", testClass, e);
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Failed to read Excel file");
        }
    }

    private void validateInputFile(MultipartFile file) {
        // Rejects an upload with no content.
        if (file.isEmpty()) {
            LOG.warn("Empty file uploaded for test case processing");
            throw new IllegalArgumentException("No file uploaded");
        }

        var filename = file.getOriginalFilename();
        // The check uses only the client-supplied name and is case-sensitive, so "cases.XLSX" is
        // rejected, and the content itself is not inspected here.
        if (filename == null || !filename.endsWith(".xlsx")) {
            LOG.warn("Invalid file type uploaded: {}", filename);
            throw new IllegalArgumentException("Only .xlsx files are supported");
        }
    }

    @PostMapping("/run")
    public RunResult runTests(@RequestParam String testClass,
                               @RequestParam(required = false) List<String> categories,
                               @RequestParam(required = false) List<Long> testCaseIds,
                               @RequestBody(required = false) PromptConfiguration promptOverride) {
        // Categories, test case ids and the prompt override are all optional and are passed on as
        // null when absent.
        var executions = regressionTestService.run(testClass, categories, testCaseIds, promptOverride);
        // An execution in neither the COMPLETED nor the FAILED state counts toward the total only,
        // so total can exceed completed plus failed.
        var completed = executions.stream().filter(e -> e.getStatus() == TestExecutionStatus.COMPLETED).count();
        var failed = executions.stream().filter(e -> e.getStatus() == TestExecutionStatus.FAILED).count();
        // The setting is read once and applied to every summary in this response.
        var chatPersistenceEnabled = regressionTestService.isChatPersistenceEnabled();
        var summaries = executions.stream().map(e -> ExecutionSummary.from(e, chatPersistenceEnabled)).toList();
        return new RunResult(testClass, categories, executions.size(), completed, failed, summaries);
    }

    // =========================================================================
    // Test case list / detail / CRUD
    // =========================================================================

    @GetMapping("/cases")
    public Map<String, List<TestCaseSummary>> getTestCases(@RequestParam String testClass) {
        var testCases = regressionTestService.getTestCases(testClass);
        // Collects all ids first so the latest executions are fetched in one call rather than one
        // call per test case.
        var testCaseIds = testCases.stream().map(RegressionTestCase::getId).toList();
        var executions = regressionTestService.getLatestExecutions(testCaseIds);
        // The LinkedHashMap keeps categories in first-seen order, and a null category is grouped
        // under the empty key; for example, categories A, null, A, B give keys "A", "", "B", with
        // both A cases under "A".
        return testCases.stream()
                .map(tc -> TestCaseSummary.from(tc, executions.get(tc.getId())))
                .collect(Collectors.groupingBy(
                        tc -> tc.category() != null ? tc.category() : "",
                        LinkedHashMap::new,
                        Collectors.toList()
                ));
    }

    @PostMapping("/cases")
    public TestCaseDetail createTestCase(@RequestParam String testClass,
                                          @RequestBody TestCaseRequest testCaseRequest) {
        var created = regressionTestService.createTestCase(testClass, testCaseRequest);
        return TestCaseDetail.from(created);
    }

    @GetMapping("/cases/{testCaseId}")
    public TestCaseDetail getTestCase(@PathVariable long testCaseId) {
        return TestCaseDetail.from(regressionTestService.getTestCase(testCaseId));
    }

    @PutMapping("/cases/{testCaseId}")
    public TestCaseDetail updateTestCase(@PathVariable long testCaseId,
                                          @RequestBody TestCaseRequest testCaseRequest) {
        var updated = regressionTestService.updateTestCase(testCaseId, testCaseRequest);
        return TestCaseDetail.from(updated);
    }

    @DeleteMapping("/cases/{testCaseId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteTestCase(@PathVariable long testCaseId) {
        regressionTestService.deleteTestCase(testCaseId);
    }

    @GetMapping("/prompt/{testCaseId}")
    public PromptPreview getPromptPreview(@PathVariable long testCaseId,
                                           @RequestParam(required = false, defaultValue = "false") boolean includeMessages) {
        // Builds the full prompt for the stored test case; its configuration is always returned,
        // while the message list is returned only on request.
        ChatPrompt prompt = regressionTestService.getPromptPreview(testCaseId);

        var configuration = PromptConfiguration.from(prompt);

        // Messages stay null, not empty, when includeMessages is false, so the client can tell the
        // two cases apart.
        List<PromptPreviewMessage> messages = null;
        if (includeMessages) {
            messages = prompt.messages().stream()
                    .map(m -> new PromptPreviewMessage(m.getRole().getCode(), m.getContent()))
                    .toList();
        }

        return new PromptPreview(configuration, messages);
    }

    @PostMapping("/execute-prompt")
    public ManualTestResult executePrompt(@RequestBody ManualTestRequest manualTestRequest) {
        return regressionTestService.executeManualTest(manualTestRequest);
    }

    @GetMapping("/cases/{testCaseId}/executions")
    public List<ExecutionSummary> getTestCaseExecutions(@PathVariable long testCaseId,
                                                          @RequestParam(required = false, defaultValue = "3") int limit) {
        // The limit is capped at 10, so limit=50 asks for 10, but there is no lower bound: zero or
        // a negative value is passed through unchanged.
        var executions = regressionTestService.getRecentExecutions(testCaseId, Math.min(limit, 10));
        var chatPersistenceEnabled = regressionTestService.isChatPersistenceEnabled();
        return executions.stream().map(e -> ExecutionSummary.from(e, chatPersistenceEnabled)).toList();
    }

    @GetMapping("/download")
    public ResponseEntity<byte[]> downloadTestCaseResults(@RequestParam String testClass) {
        var data = exportService.exportTestCaseResults(testClass);

        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        // Each download gets a filename stamped with the current server time.
        headers.setContentDispositionFormData("attachment", "regression-test-results-%s.xlsx"
                .formatted(LocalDateTime.now().format(DATE_TIME_FORMAT)));

        return ResponseEntity.ok()
                .headers(headers)
                .body(data);
    }

    // =========================================================================
    // Exception handlers
    // =========================================================================

    @ExceptionHandler(IllegalArgumentException.class)
    protected ResponseEntity<Map<String, String>> handleIllegalArgument(IllegalArgumentException e) {
        // The body is a single-entry map with the key "error" and the exception message as its
        // value.
        return ResponseEntity.badRequest()
                .body(Map.of("error", e.getMessage()));
    }

    // =========================================================================
    // Response records
    // =========================================================================

    protected record ImportResult(String testClass, int version, int count, List<String> categories) {
        static ImportResult from(RegressionTestImportService.ImportResult result) {
            return new ImportResult(result.testClass(), result.version(), result.count(), result.categories());
        }
    }

    protected record RunResult(String testClass, List<String> categories, long total, long completed, long failed, List<ExecutionSummary> executions) {
    }

    protected record TestCaseSummary(Long id, String testClass, int version, String tag, String title, String category,
                                      String firstUserMessage, int turnCount, int testTriggerCount,
                                      OffsetDateTime lastExecutionTime, Long lastExecutionId) {
        /**
         * Builds a list entry holding the first user message, the turn counts and the latest run,
         * if there is one.
         */
        static TestCaseSummary from(RegressionTestCase tc, RegressionTestExecution execution) {
            var turns = tc.getTurns();
            // Takes the user message of the first turn, whatever its kind, or null when the test
            // case has no turns.
            var firstUserMsg = turns.stream()
                    .findFirst()
                    .map(t -> switch (t) {
                        case TestCaseTurn.StaticTurn s -> s.userMessage();
                        case TestCaseTurn.TriggerTurn tr -> tr.userMessage();
                    })
                    .orElse(null);
            // Counts only trigger turns, the ones that need a model response; static turns are
            // fixed history.
            var triggerCount = turns.stream().filter(t -> t instanceof TestCaseTurn.TriggerTurn).count();
            return new TestCaseSummary(
                    tc.getId(), tc.getTestClass(), tc.getVersion(), tc.getTag(), tc.getTitle(), tc.getCategory(),
                    firstUserMsg, turns.size(), (int) triggerCount,
                    execution != null ? execution.getExecutionTime() : null,
                    execution != null ? execution.getId() : null
            );
        }
    }

    protected record TestCaseDetail(Long id, String testClass, int version, String tag, String title, String category,
                                     OffsetDateTime createdAt, List<TestCaseMessageDto> messages) {
        static TestCaseDetail from(RegressionTestCase tc) {
            // Each stored message is reduced to its role code and content.
            var messages = tc.getMessages().stream()
                    .map(m -> new TestCaseMessageDto(m.getRole().getCode(), m.getContent()))
                    .toList();
            return new TestCaseDetail(tc.getId(), tc.getTestClass(), tc.getVersion(), tc.getTag(), tc.getTitle(),
                    tc.getCategory(), tc.getCreatedAt(), messages);
        }
    }

    protected record TestCaseMessageDto(String role, String content) {
    }

    protected record PromptPreview(
            PromptConfiguration configuration,
            List<PromptPreviewMessage> messages
    ) {}

    protected record PromptPreviewMessage(String role, String content) {}

    /**
     * staticHistory is true when the assistant text came from the test case itself and false when
     * it came from the model.
     */
    protected record MessagePair(String userMessage, String assistantResponse, boolean staticHistory) {}

    protected record ExecutionSummary(
            Long id,
            Long testCaseId,
            String testTitle,
            String status,
            OffsetDateTime executionTime,
            String appVersion,
            Integer testCaseVersion,
            String chatId,
            boolean chatPersisted,
            String model,
            PromptConfiguration promptConfiguration,
            List<MessagePair> messages
    ) {
        static ExecutionSummary from(RegressionTestExecution execution, boolean chatPersistenceEnabled) {
            // chatPersisted is true only when the execution has a chat id and chat persistence is
            // on.
            var chatId = execution.getChatId();
            return new ExecutionSummary(
                    execution.getId(),
                    execution.getTestCase().getId(),
                    execution.getTestCase().getTitle(),
                    execution.getStatus().name(),
                    execution.getExecutionTime(),
                    execution.getAppVersion(),
                    execution.getTestCaseVersion(),
                    chatId,
                    chatId != null && chatPersistenceEnabled,
                    execution.getModel(),
                    execution.getPromptConfiguration(),
                    buildMessagePairs(execution)
            );
        }

        /**
         * Walks the turns in order: static turns use their stored assistant text, and each trigger
         * turn takes the next unused model response. For example, turns Static, Trigger, Trigger
         * with responses ["r1"] give (static, true), (t1, "r1", false) and (t2, null, false).
         * Responses left over after the last trigger turn are ignored.
         */
        private static List<MessagePair> buildMessagePairs(RegressionTestExecution execution) {
            var turns = execution.getTestCase().getTurns();
            var responses = execution.getModelResponseList();
            var pairs = new ArrayList<MessagePair>();
            int responseIdx = 0;

            for (var turn : turns) {
                switch (turn) {
                    case TestCaseTurn.StaticTurn s ->
                            pairs.add(new MessagePair(s.userMessage(), s.assistantMessage(), true));
                    case TestCaseTurn.TriggerTurn t -> {
                        // The index advances only when a response is consumed, so a missing
                        // response yields null instead of throwing.
                        var response = responseIdx < responses.size() ? responses.get(responseIdx++) : null;
                        pairs.add(new MessagePair(t.userMessage(), response, false));
                    }
                }
            }

            return pairs;
        }
    }
}
