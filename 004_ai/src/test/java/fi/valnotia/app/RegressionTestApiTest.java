/*
 * Tests the regression test REST API with two handlers: one answers cases directly, the other goes
 * through the batch API. Each test first imports an in-memory Excel sheet whose name becomes a
 * fresh category, so each run works on its own cases. The direct test covers case edits, a run,
 * its executions, the assembled prompt, a re-execution with another system message and the Excel
 * export. The batch test polls batches until every case has a completed execution. All requests go
 * through perform, which signs in as a user and requires a 2xx status.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;

import fi.valnotia.ai.spring.batch.BatchService;
import fi.valnotia.ai.spring.excel.ExcelBuilder;
import fi.valnotia.ai.spring.excel.ExcelUtils;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.UUID;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.AbstractMockHttpServletRequestBuilder;

/**
 * The regression tests API at /api/regression-test with the app's chat handlers: cases imported
 * from Excel, edited, run directly and through the batch API, their executions, prompts and results.
 */
class RegressionTestApiTest extends ViewTestBase {

	@Autowired
	AppClient app;


	private static final String API = "/api/regression-test";
	/**
	 * testClass value that selects the handler answering cases directly.
	 */
	private static final String DIRECT = "ChatRegressionTestHandler";
	/**
	 * testClass value for the handler whose runs stay pending until the batches are polled.
	 */
	private static final String BATCH = "ChatBatchRegressionTestHandler";

	@Autowired
	BatchService batchService;

	@Test
	void casesAreImportedEditedRunAndExported() throws Exception {
		String category = importCases(DIRECT);
		// Cases come back grouped by category, so this path collects the id of every case under
		// this run's category; the import wrote two.
		List<Integer> ids = JsonPath.read(call(get(API + "/cases").param("testClass", DIRECT)), "$['%s'][*].id".formatted(category));
		assertThat(ids).hasSize(2);

		String created = call(post(API + "/cases").param("testClass", DIRECT).contentType(MediaType.APPLICATION_JSON)
				.content(caseJson("Draft", category)));
		// The created case is used only to check read, update and delete. It is removed before the
		// run, so the run still counts two cases.
		int id = JsonPath.read(created, "$.id");
		perform(get(API + "/cases/" + id)).andExpect(jsonPath("$.title").value("Draft"))
				.andExpect(jsonPath("$.messages[0].content").value("Where is Helsinki?"));
		perform(put(API + "/cases/" + id).contentType(MediaType.APPLICATION_JSON).content(caseJson("Final", category)))
				.andExpect(jsonPath("$.title").value("Final"));
		perform(delete(API + "/cases/" + id)).andExpect(status().isNoContent());

		// For the direct handler the run is synchronous: the response already reports both cases
		// completed.
		perform(post(API + "/run").param("testClass", DIRECT).param("categories", category))
				.andExpect(jsonPath("$.total").value(2)).andExpect(jsonPath("$.completed").value(2));
		// ids.get(1) is the second imported row, the one with a recorded exchange. Its first
		// answer is the recorded one; the second is produced by the run.
		perform(get(API + "/cases/%d/executions".formatted(ids.get(1))))
				.andExpect(jsonPath("$[0].status").value("COMPLETED"))
				.andExpect(jsonPath("$[0].messages[0].assistantResponse").value("Hello Anna!"))
				.andExpect(jsonPath("$[0].messages[1].assistantResponse").isNotEmpty());

		// With includeMessages the prompt holds the system message, the recorded user and
		// assistant turns and the final question, so four roles in that order.
		perform(get(API + "/prompt/" + ids.get(1)).param("includeMessages", "true"))
				.andExpect(jsonPath("$.configuration.model").value("gpt-4o"))
				.andExpect(jsonPath("$.messages[*].role").value(contains("system", "user", "assistant", "user")))
				.andExpect(jsonPath("$.messages[1].content").value("Hi, I am Anna."));
		// The reply starts with the last user message echoed back, which shows the case's final
		// question reached the model.
		perform(post(API + "/execute-prompt").contentType(MediaType.APPLICATION_JSON)
				.content("{\"testClass\":\"%s\",\"testCaseId\":%d,\"systemMessage\":\"Answer in one word.\"}".formatted(DIRECT, ids.get(1))))
				.andExpect(jsonPath("$.failed").value(false)).andExpect(jsonPath("$.responses[0]").value(startsWith("You said: What is my name?")));

		// The export has one sheet per category. Row 2 follows the header and the first case. Cell
		// 2 is the imported first user message, and cell 5 lies past the imported columns, so it
		// holds a run result.
		byte[] results = perform(get(API + "/download").param("testClass", DIRECT)).andReturn().getResponse().getContentAsByteArray();
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(results))) {
			var row = workbook.getSheet(category).getRow(2);
			assertThat(ExcelUtils.getCellValue(row.getCell(2))).isEqualTo("Hi, I am Anna.");
			assertThat(String.valueOf(ExcelUtils.getCellValue(row.getCell(5)))).isNotBlank();
		}
	}

	@Test
	void casesRunThroughTheBatchApiAreAnsweredWhenTheBatchCompletes() throws Exception {
		String category = importCases(BATCH);
		String run = call(post(API + "/run").param("testClass", BATCH).param("categories", category));
		// The batch run creates one pending execution per imported case, in row order.
		assertThat(JsonPath.<List<String>>read(run, "$.executions[*].status")).containsExactly("PENDING", "PENDING");
		List<Integer> caseIds = JsonPath.read(run, "$.executions[*].testCaseId");

		// The scheduled poll completes the batch at the stand-in; polled here for speed.
		await(() -> {
			// Polled by hand inside the await so completion does not wait for the scheduled poll.
			batchService.pollBatches();
			return caseIds.stream().allMatch(id -> call(get(API + "/cases/%d/executions".formatted(id))).contains("COMPLETED"));
		});
		perform(get(API + "/cases/%d/executions".formatted(caseIds.get(1))))
				.andExpect(jsonPath("$[0].messages[1].assistantResponse").value(startsWith("You said: What is my name?")));
	}

	/**
	 * Imports two cases (one question alone, one after a recorded exchange) in a sheet of their own,
	 * whose name is the returned category.
	 */
	private String importCases(String testClass) throws Exception {
		// Eight characters of a random UUID keep the sheet name short and unique per run; the API
		// reports the sheet name as the category.
		String category = "Cases " + UUID.randomUUID().toString().substring(0, 8);
		byte[] excel;
		try (ExcelBuilder builder = ExcelBuilder.create()) {
			builder.sheet(category)
					.writeHeaderRow(List.of("Title", "Tag", "UserMsg1", "AssistantMsg1", "UserMsg2"))
					.writeDataRow(List.of("Alone", "single", "What is the capital of Finland?"))
					.writeDataRow(List.of("With history", "history", "Hi, I am Anna.", "Hello Anna!", "What is my name?"));
			excel = builder.build();
		}
		MockMultipartFile file = new MockMultipartFile("file", "cases.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", excel);
		// A count of 2 with this category first confirms that both data rows were read from this
		// one sheet.
		perform(multipart(API + "/import").file(file).param("testClass", testClass))
				.andExpect(jsonPath("$.count").value(2)).andExpect(jsonPath("$.categories[0]").value(category));
		return category;
	}

	private static String caseJson(String title, String category) {
		return "{\"tag\":\"manual\",\"title\":\"%s\",\"category\":\"%s\",\"messages\":[{\"role\":\"user\",\"content\":\"Where is Helsinki?\"}]}"
				.formatted(title, category);
	}

	/**
	 * Adds the user login and the 2xx check to every request, so callers add only their own
	 * expectations.
	 */
	private ResultActions perform(AbstractMockHttpServletRequestBuilder<?> request) throws Exception {
		return app.http(request.with(AppClient.user())).andExpect(status().is2xxSuccessful());
	}

	private String call(AbstractMockHttpServletRequestBuilder<?> request) {
		try {
			return perform(request).andReturn().getResponse().getContentAsString();
		} catch (Exception e) {
			// Rethrown unchecked so call can be used inside lambdas, such as the await condition,
			// which cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}
}
