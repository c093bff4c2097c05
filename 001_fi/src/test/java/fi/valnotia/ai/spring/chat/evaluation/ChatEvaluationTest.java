/*
 * Three Spring Boot tests, run in a fixed order against one context, check the daily evaluation
 * run and the Excel report job. Each test stores its own chats through EvaluationTestChats,
 * triggers the runner from yesterday's date and reads back the stored analysis and evaluation. The
 * report test also reads the list of mails the email stub received, to check the mail that was
 * sent. It then opens a report generated directly with Apache POI. The fixed order runs last the
 * test that saves two analyses of one chat, so the first two runs do not meet those duplicates.
 */
package fi.valnotia.ai.spring.chat.evaluation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fi.valnotia.ai.spring.chat.evaluation.entity.ChatAnalysis;
import fi.valnotia.ai.spring.chat.evaluation.persistence.ChatAnalysisRepository;
import fi.valnotia.basics.spring.job.ResultState;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.OffsetDateTime;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ActiveProfiles;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The evaluation runner with the basic evaluator calling the model directly, and the Excel
 * report mailed through MessagingService and AzureEmailSender to the email stand-in.
 */
@SpringBootTest
@ActiveProfiles({"providers", "batch"})
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChatEvaluationTest {

	// Classpath path of the report workbook template, passed both as a trigger argument and to
	// generateReport.
	private static final String TEMPLATE = "/fi/valnotia/ai/spring/chat/evaluation/chat-report-template.xlsx";

	@Autowired
	private ChatEvaluationRunner runner;

	@Autowired
	private ChatEvaluationExcelReporter reporter;

	@Autowired
	private ApplicationContext context;

	// Base URL of the email stub; GET /emails/sent returns a JSON array of every mail it has
	// received so far.
	@Value("${stub.email-url}")
	private String emailUrl;

	private EvaluationTestChats chats;

	// A fresh helper for each test, built from the shared context's beans.
	@BeforeEach
	void setUp() {
		chats = new EvaluationTestChats(context);
	}

	@Test
	@Order(1)
	void runnerFillsAnalysisAndEvaluationOfTheDaysChats() {
		String chatId = chats.storeChat("How do I reset my password?", "Open your profile and choose Reset password.");

		// Only the start date is given; the returned state's message is shown when the assertion
		// fails.
		ResultState result = runner.trigger(Map.of(ChatEvaluationRunner.ARG_START_DATE.getName(), EvaluationTestChats.yesterday()));

		assertEquals(TaskState.DONE, result.getState(), result.getMessage());
		// One turn, because storeChat records exactly one question and answer.
		assertEquals(1, chats.analysis(chatId).getTurnCount());
		BasicEvaluationResult evaluation = chats.basicEvaluation(chatId).orElseThrow();
		assertNotNull(evaluation.evaluation().useCase());
		// The expected text is the summary metadata that storeChat puts on the chat: "Asked: "
		// followed by the question.
		assertEquals("Asked: How do I reset my password?", evaluation.summary());
	}

	@Test
	@Order(2)
	void reporterMailsTheReportAsXlsx() throws Exception {
		// This chat is evaluated before the report runs, so the report has a row for it.
		String chatId = chats.storeChat("What is the capital of Finland?", "Helsinki.");
		runner.trigger(Map.of(ChatEvaluationRunner.ARG_START_DATE.getName(), EvaluationTestChats.yesterday()));
		// The stub's list grows across tests, so the check counts new mails instead of expecting
		// one in total.
		int sentBefore = sentEmails().size();

		// Reports the basic evaluator's results from yesterday onward, filled into the template's
		// "Report" sheet and mailed as message type ChatReport.
		ResultState result = reporter.trigger(Map.of(
				ChatEvaluationExcelReporter.ARG_START_DATE.getName(), EvaluationTestChats.yesterday(),
				ChatEvaluationExcelReporter.ARG_EVALUATORS.getName(), "BasicChatEvaluator",
				ChatEvaluationExcelReporter.ARG_TEMPLATE.getName(), TEMPLATE,
				ChatEvaluationExcelReporter.ARG_SHEET_NAME.getName(), "Report",
				ChatEvaluationExcelReporter.ARG_MESSAGE_TYPE.getName(), "ChatReport"));

		assertEquals(TaskState.DONE, result.getState(), result.getMessage());
		JsonNode sent = sentEmails();
		// Exactly one new mail, and the last one in the list is taken as this run's.
		assertEquals(sentBefore + 1, sent.size());
		JsonNode mail = sent.get(sent.size() - 1);
		assertEquals("reviewer@localhost", mail.path("to").get(0).asString());
		assertTrue(mail.path("subject").asString().startsWith("Chat Analysis Report "));
		JsonNode attachment = mail.path("attachments").get(0);
		// The attachment name must match chat-analysis-*.xlsx and carry the spreadsheet MIME type
		// with a non-zero size.
		assertTrue(attachment.path("name").asString().matches("chat-analysis-.*\\.xlsx"));
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", attachment.path("contentType").asString());
		assertTrue(attachment.path("size").asInt() > 0);

		// The same report, as bytes: the evaluated chat has a row under the evaluator's columns.
		byte[] report = reporter.generateReport(chats.analysis(chatId).getChatStartTime().minusMinutes(1),
				OffsetDateTime.now(), null, null, TEMPLATE, "Report");
		// The report bytes cover a window from one minute before this chat started until now. They
		// are parsed back into a workbook to inspect its cells.
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report))) {
			Sheet sheet = workbook.getSheet("Report");
			assertEquals("ChatId", sheet.getRow(0).getCell(0).getStringCellValue());
			boolean found = false;
			// Every row is checked, the header included, and any row whose first cell equals the
			// chat id counts as found.
			for (Row row : sheet) {
				found |= chatId.equals(row.getCell(0).getStringCellValue());
			}
			assertTrue(found, "no row for " + chatId);
			// The Info sheet is not written by the report, so its presence shows the template's
			// sheets were kept.
			assertNotNull(workbook.getSheet("Info"), "the template's other sheets are kept");
		}
	}

	@Test
	@Order(3)
	void aChatThatFailsToBeAnalyzedLeavesTheRestOfTheRun() {
		// Two analyses of one chat, as two overlapping runs leave them, make its lookup fail.
		String failing = chats.storeChat("Where is my invoice?", "Under Billing.");
		// The two analyses are saved directly through the repository, outside any run.
		ChatAnalysisRepository analyses = context.getBean(ChatAnalysisRepository.class);
		for (int i = 0; i < 2; i++) {
			analyses.save(new ChatAnalysis(failing, null, "evaluation-test", OffsetDateTime.now()));
		}
		// A healthy chat stored beside the failing one; the run must still reach it.
		String chatId = chats.storeChat("How do I change my email?", "Open your profile.");

		ResultState result = runner.trigger(Map.of(ChatEvaluationRunner.ARG_START_DATE.getName(), EvaluationTestChats.yesterday()));

		// DONE despite the failing chat shows that one bad chat does not abort the run.
		assertEquals(TaskState.DONE, result.getState(), result.getMessage());
		assertEquals(1, chats.analysis(chatId).getTurnCount());
	}

	// Reads the stub's whole sent list on each call.
	private JsonNode sentEmails() throws Exception {
		try (HttpClient client = HttpClient.newHttpClient()) {
			String body = client.send(HttpRequest.newBuilder(URI.create(emailUrl + "/emails/sent")).build(), BodyHandlers.ofString()).body();
			return JsonMapper.builder().build().readTree(body);
		}
	}
}
