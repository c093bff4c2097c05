package fi.valnotia.app;

import static org.junit.jupiter.api.Assertions.fail;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.StreamResourceRegistry.ElementStreamResource;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.ElementRequestHandler;
import com.vaadin.flow.server.streams.UploadHandler;

import fi.valnotia.Application;
import fi.valnotia.ai.vaadin.cs.component.ChatAvatarTextItem;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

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
	 * Lets the upload's or link's handler run as Vaadin runs it: outside the session lock, with no
	 * current UI. The browserless testers call it on the test thread, which holds both.
	 */
	protected void outsideLock(Component owner) {
		// Handlers are registered on the round trip: the component's own, then this one.
		roundTrip();
		String uri = owner instanceof Anchor anchor ? anchor.getHref() : owner.getElement().getAttribute("target");
		ElementRequestHandler handler = VaadinSession.getCurrent().getResourceRegistry()
				.getResource(ElementStreamResource.class, URI.create(uri)).orElseThrow().getElementRequestHandler();
		if (owner instanceof Anchor anchor) {
			anchor.setHref((DownloadHandler) event -> unlocked(() -> ((DownloadHandler) handler).handleDownloadRequest(event)));
		} else {
			((Upload) owner).setUploadHandler(event -> unlocked(() -> ((UploadHandler) handler).handleUploadRequest(event)));
		}
		roundTrip();
	}

	private interface Request {
		void run() throws IOException;
	}

	private static void unlocked(Request request) throws IOException {
		UI ui = UI.getCurrent();
		UI.setCurrent(null);
		VaadinSession.getCurrent().getLockInstance().unlock();
		try {
			request.run();
		} finally {
			VaadinSession.getCurrent().getLockInstance().lock();
			UI.setCurrent(ui);
		}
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

	/**
	 * Sends once the input takes messages again (the previous answer has ended).
	 */
	protected void send(String message) {
		await(() -> $(MessageInput.class).single().isEnabled());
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
