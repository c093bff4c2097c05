package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeEvent;

import fi.valnotia.ai.vaadin.cs.HasTopbarComponent;

import jakarta.annotation.PostConstruct;

import java.util.Optional;

/**
 * This class provides support for interacting with a chat component
 * and handling chat history features such as redirecting to
 * a chat with a specific ID via query parameters.
 *
 */
public abstract class ChatHistoryAwareView extends VerticalLayout implements BeforeEnterObserver, HasTopbarComponent {

	private static final long serialVersionUID = 1L;

	@PostConstruct
	public void init() {
		addClassName("overflow-hidden");
		if (isFullSize()) {
			setSizeFull();
		}
		setPadding(false);
		// The optional pre-chat component is added first, so it sits above the chat component.
		getPreChatComponent().ifPresent(e -> add(e));
		// Runtime cast: the chat component must also be a Component, or this throws
		// ClassCastException.
		add((Component) getChatComponent());
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		startChatIfExists(event);
	}

	/**
	 * Starts a chat with a given ID if a "chatId" query parameter is present in the URL.
	 * This method checks for the presence of a "chatId" query parameter in the given
	 * BeforeEvent, and, if found, initiates a chat with the associated ID using the
	 * chat component's startChatWithHistory method. The chat is marked as redirected
	 * when a "tool-redirect" query parameter is present.
	 *
	 * @param event the BeforeEvent containing the location and query parameters from which
	 *              the chat ID is extracted
	 */
	public void startChatIfExists(BeforeEvent event) {
		var location = event.getLocation();
		var queryParameters = location.getQueryParameters();
		var chatIdParam = queryParameters.getSingleParameter("chatId");
		// Only the presence of "tool-redirect" matters; its value is ignored.
		var isRedirected = queryParameters.getSingleParameter("tool-redirect").isPresent();
		// Without a "chatId" parameter, navigation leaves the chat untouched.
		chatIdParam.ifPresent(id -> getChatComponent().startChatWithHistory(id, isRedirected));
	}

	public abstract HistoryAwareChat<? extends Component> getChatComponent();

	public Optional<Component> getPreChatComponent() {
		return Optional.empty();
	}

	@Override
	public Component getTopbarComponent() {
		return getChatComponent().getTopbarComponent();
	}

	/**
	 * Subclasses return false to skip setSizeFull() and keep their natural size.
	 */
	public boolean isFullSize() {
		return true;
	}

}
