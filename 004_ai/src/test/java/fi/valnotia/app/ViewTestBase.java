package fi.valnotia.app;

import static org.junit.jupiter.api.Assertions.fail;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.server.SessionLockCheckStrategy;
import com.vaadin.flow.server.VaadinSession;

import fi.valnotia.Application;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarTextItem;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The app with its own settings (PostgreSQL, every provider at the stand-in server at stub.url,
 * default http://localhost:8089), opened without a browser by the stand-in's plain user. The app's
 * application.yml is read from the module's sources, since the test resources hold another one.
 */
@SpringBootTest(classes = Application.class, properties = {
		"spring.config.location=file:src/main/resources/application.yml",
		"chat.history.configurations[0].type=ChatView",
		"chat.history.configurations[0].translation-key=viewTitle.ChatView",
		"chat.history.configurations[0].route=",
		"chat.history.configurations[1].type=ChatTemplateView",
		"chat.history.configurations[1].translation-key=viewTitle.ChatTemplateView",
		"chat.history.configurations[1].route=chat-template" })
@WithStubUser
abstract class ViewTestBase extends SpringBrowserlessTest {

	/**
	 * As the app runs: Vaadin checks the session lock with assert, which the test JVM enables, so
	 * a view updated from the model's stream thread (FormBaseView) would break the stream there.
	 * The mock session is not made by the service, which would apply the configured strategy.
	 */
	@BeforeEach
	void logSessionLockMisses() throws ReflectiveOperationException {
		Method apply = VaadinSession.class.getDeclaredMethod("applyLockStrategy", SessionLockCheckStrategy.class);
		apply.setAccessible(true);
		apply.invoke(VaadinSession.getCurrent(), SessionLockCheckStrategy.LOG);
	}

	/**
	 * Lets the background work of the views (model calls, UI.access) run until the condition holds.
	 */
	protected void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60_000;
		while (System.currentTimeMillis() < end) {
			roundTrip();
			// The UI.access tasks background threads queued while the test held the session lock:
			// the round trip alone leaves them queued.
			VaadinSession.getCurrent().getService().runPendingAccessTasks(VaadinSession.getCurrent());
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				fail(e);
			}
		}
		fail("timed out");
	}

	protected void send(String message) {
		test($(MessageInput.class).single()).send(message);
	}

	/**
	 * The text of the newest chat bubble.
	 */
	protected String lastBubble() {
		var items = $(ChatAvatarTextItem.class).all();
		return items.isEmpty() ? "" : text(items.getLast());
	}

	/**
	 * The component's markup, Html content included.
	 */
	protected static String text(Component component) {
		return component.getElement().getOuterHTML();
	}
}
