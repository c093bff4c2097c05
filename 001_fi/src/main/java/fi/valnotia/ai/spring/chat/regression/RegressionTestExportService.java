/*
 * Builds an Excel workbook of the test cases for one test class, with one sheet per category and
 * one row per test case. Each row holds the tag, the title and a user/assistant column pair per
 * turn. Static turns supply their stored assistant text, and trigger turns take the latest
 * execution's model responses in order. When the class has no test cases it throws
 * IllegalArgumentException, which the controller's download endpoint turns into a 400 response.
 */
package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;
import fi.valnotia.ai.spring.chat.regression.model.TestCaseTurn;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestExecutionRepository;
import fi.valnotia.ai.spring.excel.ExcelBuilder;
import fi.valnotia.ai.spring.excel.SheetBuilder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnBean(AbstractRegressionTestController.class)
public class RegressionTestExportService {

    /**
     * Passed as the row limit to SheetBuilder.autoSizeColumns for every sheet.
     */
    private static final int AUTO_SIZE_ROW_LIMIT = 1000;

    private final RegressionTestService regressionTestService;
    private final RegressionTestExecutionRepository executionRepository;

    public RegressionTestExportService(final RegressionTestService regressionTestService,
                                       final RegressionTestExecutionRepository executionRepository) {
        this.regressionTestService = regressionTestService;
        this.executionRepository = executionRepository;
    }

    public byte[] exportTestCaseResults(String testClass) {
        var testCases = regressionTestService.getTestCases(testClass);

        if (testCases.isEmpty()) {
            throw new IllegalArgumentException("No test cases found for testClass=%s".formatted(testClass));
        }

        var testCaseIds = testCases.stream().map(RegressionTestCase::getId).toList();
        // Collectors.toMap throws IllegalStateException when two executions share a test case id,
        // so this depends on the repository returning at most one per case.
        Map<Long, RegressionTestExecution> latestExecutions = executionRepository.findLatestByTestCaseIds(testCaseIds)
                .stream()
                .collect(Collectors.toMap(e -> e.getTestCase().getId(), Function.identity()));

        // Categories keep first-seen order, so sheets appear in that order, and a null category
        // goes to the empty key.
        Map<String, List<RegressionTestCase>> byCategory = testCases.stream()
                .collect(Collectors.groupingBy(
                        c -> c.getCategory() != null ? c.getCategory() : "",
                        LinkedHashMap::new,
                        Collectors.toList()
                ));

        // The builder is closed by try-with-resources after build produces the bytes.
        try (var excelBuilder = ExcelBuilder.create()) {
            for (var entry : byCategory.entrySet()) {
                var category = entry.getKey();
                var cases = entry.getValue();

                // The longest test case in a category sets the column count; cases with 1 and 3
                // turns give Tag, Title plus three pairs, eight columns, and the shorter row
                // simply ends after four cells.
                int maxTurns = cases.stream().mapToInt(c -> c.getTurns().size()).max().orElse(0);

                // The empty category key becomes a sheet named "Default".
                SheetBuilder sheetBuilder = excelBuilder.sheet(category.isEmpty() ? "Default" : category)
                        .writeHeaderRow(buildHeaders(maxTurns));

                for (var testCase : cases) {
                    var execution = latestExecutions.get(testCase.getId());
                    sheetBuilder.writeDataRow(buildDataRow(testCase, execution));
                }

                sheetBuilder.autoSizeColumns(AUTO_SIZE_ROW_LIMIT).done();
            }

            return excelBuilder.build();
        }
    }

    /**
     * Produces two fixed columns, then UserMsgN and AssistantMsgN for N from 1 to maxTurns.
     */
    private static List<String> buildHeaders(int maxTurns) {
        var headers = new ArrayList<String>();
        headers.add("Tag");
        headers.add("Title");
        for (int i = 1; i <= maxTurns; i++) {
            headers.add("UserMsg" + i);
            headers.add("AssistantMsg" + i);
        }
        return headers;
    }

    private static List<Object> buildDataRow(RegressionTestCase testCase, RegressionTestExecution execution) {
        var turns = testCase.getTurns();
        // With no execution, every trigger turn's assistant cell is null.
        var responses = execution != null ? execution.getModelResponseList() : List.<String>of();

        var values = new ArrayList<Object>();
        int responseIdx = 0;

        values.add(testCase.getTag());
        values.add(testCase.getTitle());

        for (var turn : turns) {
            switch (turn) {
                case TestCaseTurn.StaticTurn s -> {
                    values.add(s.userMessage());
                    values.add(s.assistantMessage());
                }
                case TestCaseTurn.TriggerTurn t -> {
                    values.add(t.userMessage());
                    // Responses are consumed in order by trigger turns only, the same pairing as
                    // the controller's message pairs, and run out to null.
                    values.add(responseIdx < responses.size() ? responses.get(responseIdx++) : null);
                }
            }
        }

        return values;
    }
}
