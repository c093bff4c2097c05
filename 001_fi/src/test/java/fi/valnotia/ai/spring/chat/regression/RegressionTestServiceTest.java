/*
 * Spring Boot tests that import regression cases from an in-memory Excel workbook, run them and
 * check the results. importCases first deletes every case under a test class name, then imports
 * two cases from a sheet named Greetings. Each test uses its own test class name, and the
 * assertions show that DirectHandler cases finish within run while BatchHandler cases stay PENDING
 * until pollBatches completes their batch. The direct test also exports the results and reads the
 * workbook back, to find each answer beside its question.
 */
package fi.valnotia.ai.spring.chat.regression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fi.valnotia.ai.spring.batch.BatchService;
import fi.valnotia.ai.spring.chat.regression.RegressionTestImportService.ImportResult;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestExecution;
import fi.valnotia.ai.spring.chat.regression.model.TestExecutionStatus;
import fi.valnotia.ai.spring.chat.regression.persistence.RegressionTestExecutionRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * The regression tests, service side: cases imported from an Excel workbook, run directly and through the batch API
 * (OpenAI batch at the stand-in), and exported with the answers.
 */
@SpringBootTest
@ActiveProfiles({"providers", "batch"})
class RegressionTestServiceTest {

	@Autowired
	private RegressionTestImportService importService;

	@Autowired
	private RegressionTestService regressionTestService;

	@Autowired
	private RegressionTestExportService exportService;

	@Autowired
	private RegressionTestExecutionRepository executionRepository;

	@Autowired
	private BatchService batchService;

	@Test
	void casesImportedRunDirectlyAndExportedWithTheAnswers() throws IOException {
		String testClass = importCases("DirectHandler");

		// Only the test class is given; the other three arguments are null.
		List<RegressionTestExecution> executions = regressionTestService.run(testClass, null, null, null);

		// One execution per imported case.
		assertEquals(2, executions.size());
		executions.forEach(e -> {
			assertEquals(TestExecutionStatus.COMPLETED, e.getStatus());
			assertFalse(e.getModelResponseList().getFirst().isBlank());
		});

		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(exportService.exportTestCaseResults(testClass)))) {
			Sheet sheet = workbook.getSheet("Greetings");
			// The export writes Tag before Title, unlike the imported sheet, and adds an
			// AssistantMsg2 column for the answer to the last user message.
			assertEquals(List.of("Tag", "Title", "UserMsg1", "AssistantMsg1", "UserMsg2", "AssistantMsg2"), cells(sheet.getRow(0)));
			List<String> withHistory = cells(sheet.getRow(2));
			assertEquals(List.of("history", "With history", "Hi, I am Anna.", "Hello Anna!", "What is my name?"), withHistory.subList(0, 5));
			// Index 5 is AssistantMsg2, right after the final question "What is my name?".
			assertFalse(withHistory.get(5).isBlank(), "the answer is exported beside its question");
		}
	}

	@Test
	void casesRunThroughTheBatchApiGetTheirAnswersWhenTheBatchCompletes() throws Exception {
		String testClass = importCases("BatchHandler");

		List<RegressionTestExecution> executions = regressionTestService.run(testClass, null, null, null);

		assertEquals(2, executions.size());
		// Just after run each execution is still PENDING, because the answers arrive only with the
		// completed batch.
		executions.forEach(e -> assertEquals(TestExecutionStatus.PENDING, e.getStatus()));
		// At most 60 polls with 250 ms sleeps, about 15 s; the loop ends early once no execution
		// is PENDING.
		for (int i = 0; i < 60 && !executions.stream().allMatch(this::done); i++) {
			batchService.pollBatches();
			Thread.sleep(250);
		}
		for (RegressionTestExecution e : executions) {
			// Re-read from the repository, because the list returned by run holds the states from
			// before polling.
			RegressionTestExecution done = executionRepository.findById(e.getId()).orElseThrow();
			assertEquals(TestExecutionStatus.COMPLETED, done.getStatus());
			assertFalse(done.getModelResponseList().getFirst().isBlank());
		}
	}

	private boolean done(RegressionTestExecution execution) {
		// Any status other than PENDING ends the wait, a failure included; the loop after the
		// polling then insists on COMPLETED.
		return executionRepository.findById(execution.getId()).orElseThrow().getStatus() != TestExecutionStatus.PENDING;
	}

	/**
	 * Replaces the handler's cases with two read from a workbook: one question alone, one after a
	 * recorded exchange.
	 */
	private String importCases(String testClass) throws IOException {
		// Clearing first means each import starts from zero cases, so the count of two holds even
		// when the database already holds cases from earlier runs.
		regressionTestService.getTestCases(testClass).stream()
				.map(RegressionTestCase::getId)
				.forEach(regressionTestService::deleteTestCase);

		ByteArrayOutputStream excel = new ByteArrayOutputStream();
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			Sheet sheet = workbook.createSheet("Greetings");
			// The header names the columns; its Title-then-Tag order is the order the cells are
			// read in.
			row(sheet, 0, "Title", "Tag", "UserMsg1", "AssistantMsg1", "UserMsg2");
			// This row has only its first user message, so it holds three cells and no history.
			row(sheet, 1, "Alone", "single", "What is the capital of Finland?");
			row(sheet, 2, "With history", "history", "Hi, I am Anna.", "Hello Anna!", "What is my name?");
			workbook.write(excel);
		}
		// Each non-header row becomes one case, and the sheet name becomes its category: two cases
		// under Greetings.
		ImportResult result = importService.importFromExcel(testClass, new ByteArrayInputStream(excel.toByteArray()));
		assertEquals(2, result.count());
		assertEquals(List.of("Greetings"), result.categories());
		return testClass;
	}

	// Writes the values from column 0 onward, one string cell each.
	private static void row(Sheet sheet, int index, String... values) {
		Row row = sheet.createRow(index);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	// Row.forEach visits only cells that exist, so cells never created are skipped and the list
	// can be shorter than the header.
	private static List<String> cells(Row row) {
		List<String> values = new ArrayList<>();
		row.forEach(c -> values.add(c.getStringCellValue()));
		return values;
	}
}
