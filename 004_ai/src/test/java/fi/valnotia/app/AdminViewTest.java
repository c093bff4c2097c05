/*
 * Exercises the admin view as a stubbed admin user through the helpers inherited from
 * ViewTestBase. Chats are created with AppClient, and exports are downloaded through the view's
 * anchors into bytes and read as text or workbooks. A triggered task is followed through
 * TaskStatusRepository and the emails endpoint under stub.url, and the access rules are checked
 * over MockMvc and the privilege evaluator. Each test gives its data a unique name or removes what
 * it created, so it does not depend on other tests.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.PollEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarTester;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.spring.chat.evaluation.ChatEvaluationService;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.ImageStyleRepository;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.entity.ImageStyle;
import fi.valnotia.ai.vaadin.cs.view.AdminView;
import fi.valnotia.basics.spring.job.TaskStatusRepository;
import fi.valnotia.basics.spring.job.entity.TaskStatus.TaskState;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.RequestDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.client.RestClient;
import org.springframework.security.web.access.WebInvocationPrivilegeEvaluator;

/**
 * The admin view's exports, triggerables (the chat evaluation report), shared image styles
 * and documentation edit; the admin area is for admins only.
 */
@WithStubUser(admin = true)
class AdminViewTest extends ViewTestBase {

	@Autowired
	AppClient app;

	@Autowired
	TaskStatusRepository taskStatusRepository;

	@Autowired
	ImageStyleRepository imageStyleRepository;

	@Autowired
	ToolConfigurationService toolConfigurationService;

	@Autowired
	ChatEvaluationService chatEvaluationService;

	@Autowired
	ChatRepository chatRepository;

	/**
	 * Base URL of the server whose /emails/sent endpoint lists the mails sent so far.
	 */
	@Value("${stub.url}")
	String stubUrl;

	@Autowired
	WebInvocationPrivilegeEvaluator privileges;

	@Test
	void exportsTheChatsOfTheChosenToolAndTheTokenUsage() throws IOException {
		// A unique tool name keeps this test's chats apart from any others in the exports.
		String tool = "AdminExport-" + UUID.randomUUID();
		Chat chat = app.chatTurn(tool, "Tell me about lighthouses");
		navigate("admin", AdminView.class);
		// Choosing the tool in the multi-select narrows every export below to its chats.
		test($(MultiSelectComboBox.class).single()).selectItem(tool);

		String markdown = download(exportLink("Download chats (Markdown)"));
		assertThat(markdown).contains("Tell me about lighthouses").contains("Chat 1");
		String json = download(exportLink("Download chats (JSON)"));
		// The JSON export must contain the chat's id and no error entry.
		assertThat(json).contains(chat.getChatId()).doesNotContain("\"error\"");
		assertThat(cells(exportLink("Download report (Excel)"))).contains(tool);
		// The analytics' average rating counts the rated chats only.
		Chat rated = app.chatTurn(tool, "Tell me about harbours");
		rated.setMetadata(ChatPropertyUtils.PROPERTY_RATING, 4);
		chatRepository.save(rated);
		try (XSSFWorkbook report = new XSSFWorkbook(new ByteArrayInputStream(bytes(exportLink("Download report (Excel)"))))) {
			// The first chat has no rating and the second is rated 4. An average of 4.0 in row
			// index 1, column index 9 shows the unrated chat is skipped; counting it as zero would
			// give 2.0.
			assertThat(report.getSheet("Chat analytics").getRow(1).getCell(9).getNumericCellValue()).isEqualTo(4.0);
		}

		Button tokens = button("Download token usage (Excel)");
		test(tokens).click();
		// Clicking the token button adds a download link to the button's parent, whose workbook
		// must list token counts and the model the chats used.
		Anchor tokenUsage = $(Anchor.class, tokens.getParent().orElseThrow()).single();
		assertThat(cells(tokenUsage)).contains("Token count", "gpt-4o");
		// An emptied start date: the button offers no new file.
		int links = $(Anchor.class, tokens.getParent().orElseThrow()).all().size();
		test($(DatePicker.class, tokens.getParent().orElseThrow()).withCaption("Start date").single()).setValue(null);
		test(tokens).click();
		assertThat($(Anchor.class, tokens.getParent().orElseThrow()).all()).hasSize(links);

		// A start after the end: the export's handler shows a notice instead of a file.
		test($(DatePicker.class).withCaption("Start date").first()).setValue(LocalDate.now());
		test($(DatePicker.class).withCaption("End date").first()).setValue(LocalDate.now().minusDays(1));
		Anchor markdownLink = exportLink("Download chats (Markdown)");
		outsideLock(markdownLink);
		download(markdownLink);
		// The date range is checked when the download is handled, so a single notification appears
		// instead of a file.
		assertThat(test($(Notification.class).single()).getText()).startsWith("Invalid date range");
	}

	@Test
	@SuppressWarnings("unchecked")
	void runsATriggerableWithItsArgumentsAndShowsItsStatus() {
		// The chat evaluation report of an analysed chat, built from the template the app ships and mailed.
		String tool = "AdminReport-" + UUID.randomUUID();
		// One chat is analysed before the run, which is why the status below reports exactly 1
		// analysis.
		chatEvaluationService.analyzeChat(app.chatTurn(tool, "Tell me about lighthouses"));
		RestClient emails = RestClient.create(stubUrl + "/emails/sent");
		// The mails already sent are counted first, because earlier tests may have sent some.
		int sentBefore = emails.get().retrieve().body(List.class).size();
		navigate("admin", AdminView.class);
		test($(Select.class).withCaption("Task").single()).selectItem("ChatEvaluationExcelReporter");
		// Each argument is typed into the text field captioned with its name. The fields are
		// independent, so the unordered iteration of Map.of does not matter.
		Map.of("StartDate", LocalDate.now().minusDays(1).toString(), "ChatTypes", tool, "Evaluators", "BasicChatEvaluator",
				"Template", "/templates/chat-report-template.xlsx", "SheetName", "Report", "MessageType", "ChatReport")
				.forEach((arg, value) -> test($(TextField.class).withCaption(arg).single()).setValue(value));
		test(button("Run")).click();

		Dialog status = openDialog();
		// The dialog header holds the task id: every non-digit is removed and the rest is parsed
		// as a long.
		long taskId = Long.parseLong(status.getHeaderTitle().replaceAll("\\D", ""));
		await(() -> taskStatusRepository.findById(taskId).orElseThrow().getState().isFinished());
		// A poll event is fired on the UI so the dialog refreshes from the finished task's status.
		ComponentUtil.fireEvent(UI.getCurrent(), new PollEvent(UI.getCurrent(), true));
		assertThat(taskStatusRepository.findById(taskId).orElseThrow().getState()).isEqualTo(TaskState.DONE);
		assertThat(text(status)).contains("DONE").contains("Sent report with 1 analyses");
		List<Map<String, Object>> sent = emails.get().retrieve().body(List.class);
		assertThat(sent).hasSizeGreaterThan(sentBefore);
		// The newest mail must carry the report's recipient and a name starting with
		// chat-analysis-.
		assertThat(sent.getLast().toString()).contains("reviewer@example.com", "chat-analysis-");
	}

	@Test
	void editsSharedImageStylesAndToolDocumentation() {
		// A unique style text lets the saved row be found among shared styles left by other runs.
		String style = "Watercolour " + UUID.randomUUID();
		toolConfigurationService.setParameter("ChatTemplateView", "documentation", "Old text");
		navigate("admin", AdminView.class);

		// The first menu item opens the style editor; its text area is the visible one.
		new MenuBarTester<>($(MenuBar.class).single()).clickItem(0);
		TextArea styleText = $(TextArea.class).all().stream().filter(TextArea::isVisible).findFirst().orElseThrow();
		test(styleText).setValue(style);
		test($(Button.class, styleText.getParent().orElseThrow()).single()).click();
		// Shared styles have no user identity, hence the lookup by null. The row is deleted
		// afterwards so the shared list stays as it was.
		ImageStyle saved = imageStyleRepository.findByUserIdentity(null).stream()
				.filter(s -> s.getContent().equals(style)).findFirst().orElseThrow();
		imageStyleRepository.delete(saved);

		test($(Select.class).withCaption("Tool documentation").single()).selectItem("ChatTemplateView");
		test(button("Edit")).click();
		Dialog editor = openDialog();
		test($(TextArea.class, editor).single()).setValue("# Template chat\nPick a template.");
		test($(Button.class, editor).withText("Save").single()).click();
		assertThat(toolConfigurationService.getParameter("ChatTemplateView", "documentation")).contains("# Template chat\nPick a template.");
		// The documentation is removed so later tests see no leftover parameter.
		toolConfigurationService.removeParameter("ChatTemplateView", "documentation");
	}

	/**
	 * This annotation without admin replaces the class-level admin user for this test only.
	 */
	@Test
	@WithStubUser
	void aPlainUserIsSentToTheRoot() throws Exception {
		// A signed-in user without the admin role gets a redirect to the root for both admin
		// areas.
		app.http(get("/admin").with(AppClient.user())).andExpect(status().isFound()).andExpect(redirectedUrl("/"));
		app.http(get("/llm-monitor").with(AppClient.user())).andExpect(status().isFound()).andExpect(redirectedUrl("/"));
		// A visitor not signed in is sent to sign in instead.
		app.http(get("/admin")).andExpect(status().isFound()).andExpect(redirectedUrl("/oauth2/authorization/entra"));
		// The icons are let through, and an error dispatch (a handler's 400) keeps its status.
		assertThat(privileges.isAllowed("/line-awesome/svg/star.svg", null)).isTrue();
		// The request is marked as an error dispatch carrying status 400, which must come back as
		// 400 and not as a redirect.
		app.http(get("/error").with(AppClient.user()).with(r -> {
			r.setDispatcherType(DispatcherType.ERROR);
			r.setAttribute(RequestDispatcher.ERROR_STATUS_CODE, 400);
			return r;
		})).andExpect(status().isBadRequest());
		// The view itself forwards too.
		navigate("admin", ChatView.class);
	}

	/**
	 * Finds the anchor that wraps a button with the given text, and throws if there is none.
	 */
	private Anchor exportLink(String label) {
		return $(Anchor.class).all().stream()
				.filter(a -> !$(Button.class, a).withText(label).all().isEmpty()).findFirst().orElseThrow();
	}

	private Button button(String label) {
		return $(Button.class).withText(label).single();
	}

	private Dialog openDialog() {
		// Of all open dialogs, the reduce keeps the last one found.
		return $(Dialog.class).all().stream().filter(Dialog::isOpened).reduce((a, b) -> b).orElseThrow();
	}

	private String download(Anchor anchor) {
		return new String(bytes(anchor), StandardCharsets.UTF_8);
	}

	/**
	 * Downloads the anchor's resource through its tester into memory.
	 */
	private byte[] bytes(Anchor anchor) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		test(anchor).download(out);
		return out.toByteArray();
	}

	/** Every cell of the workbook, as text. */
	private String cells(Anchor anchor) {
		StringBuilder text = new StringBuilder();
		DataFormatter formatter = new DataFormatter();
		byte[] data = bytes(anchor);
		try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(data))) {
			// Every cell of every sheet is formatted as displayed and followed by a tab, so
			// callers can search the result as plain text.
			workbook.forEach(sheet -> sheet.forEach(row -> row.forEach(cell -> text.append(formatter.formatCellValue(cell)).append('\t'))));
		} catch (IOException e) {
			// If the bytes are not a workbook, the first 300 of them go into the error. ISO-8859-1
			// maps every byte to a character, so whatever was returned instead shows as readable
			// text in the failure.
			throw new IllegalStateException(new String(data, 0, Math.min(300, data.length), StandardCharsets.ISO_8859_1), e);
		}
		return text.toString();
	}
}
