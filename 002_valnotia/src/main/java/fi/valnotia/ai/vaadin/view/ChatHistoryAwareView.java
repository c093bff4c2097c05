/*
 * Template for views built around a history-aware chat component. init places the optional
 * pre-chat component above the chat, and beforeEnter passes a chatId from the URL to
 * startChatWithHistory.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.BeforeEvent;

import jakarta.annotation.PostConstruct;

import java.io.Serial;
import java.util.Optional;

/**
 * Views that want to display a {@link HistoryAwareChat} component should implement this.
 * The chat component (and an optional pre-chat component) are added to the layout in the {@link PostConstruct} method.
 */
public abstract class ChatHistoryAwareView extends VerticalLayout implements BeforeEnterObserver {

    @Serial
    private static final long serialVersionUID = 1L;

    @PostConstruct
    public void init() {
        addClassName("overflow-hidden");
        if (isFullSize()) {
            setSizeFull();
        }
        getPreChatComponent().ifPresent(this::add);
        // The cast is needed because HistoryAwareChat is not itself a Component type; an
        // implementation that is not a Component fails here.
        add((Component) getChatComponent());

    }

    @Override
    public void beforeEnter(BeforeEnterEvent event) {
        startChatIfExists(event);
    }

    /**
     * Only the first chatId value is used, so ?chatId=a&chatId=b starts chat a. A missing
     * parameter or an empty list does nothing.
     */
    public void startChatIfExists(BeforeEvent event) {
        var location = event.getLocation();
        var queryParameters = location.getQueryParameters();
        var chatIdParams = queryParameters.getParameters().get("chatId");
        if (chatIdParams != null && !chatIdParams.isEmpty()) {
            getChatComponent().startChatWithHistory(chatIdParams.get(0));
        }
    }

    public Optional<Component> getPreChatComponent() {
        return Optional.empty();
    }

    public abstract HistoryAwareChat<? extends Component> getChatComponent();

    public boolean isFullSize() {
        return true;
    }

}
