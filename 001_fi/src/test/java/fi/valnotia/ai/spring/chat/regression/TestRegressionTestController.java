package fi.valnotia.ai.spring.chat.regression;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.event.ChatEventWrapper;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.chat.persistence.util.ChatEventUtils;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.chat.regression.entity.RegressionTestCase;
import fi.valnotia.ai.spring.model.Model;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The host side of the regression tests, which the library leaves to the app: a controller (its
 * presence switches the regression services on) and two handlers, one run directly and one
 * through the batch API. Only in test contexts that set test.regression.enabled.
 */
@RestController
@RequestMapping("/test/regression")
@ConditionalOnProperty("test.regression.enabled")
public class TestRegressionTestController extends AbstractRegressionTestController {

	/**
	 * No provider: a chat goes to the first configured chat provider, a batch to the first batch
	 * provider.
	 */
	static final Model<ChatApi> MODEL = new Model<>("gpt-4o-mini");

	public TestRegressionTestController(RegressionTestService regressionTestService,
			RegressionTestImportService importService, RegressionTestExportService exportService) {
		super(regressionTestService, importService, exportService);
	}

	@Component
	@ConditionalOnProperty("test.regression.enabled")
	public static class DirectHandler implements RegressionTestHandler {

		@Override
		public ChatPrompt createPrompt(RegressionTestCase testCase, List<ChatEventWrapper> events) {
			return ChatPrompt.builder(MODEL)
					.add(Message.system("You are a helpful assistant."))
					.addAll(ChatEventUtils.toMessages(events))
					.build();
		}

		@Override
		public UserIdentity getUserIdentity() {
			return new UserIdentity();
		}
	}

	@Component
	@ConditionalOnProperty("test.regression.enabled")
	public static class BatchHandler extends DirectHandler {

		@Override
		public boolean supportsBatchApi() {
			return true;
		}
	}
}
