/*
 * Stacks a scrolling message list above a message input and forwards item additions, reset, submit
 * listeners and the enabled state to them. The public constructor lays both out at once.
 * Subclasses may pass false to the protected one and call addComponents or its two steps
 * themselves, since both fields already exist at that point.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.messages.MessageInput;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.vaadin.component.i18n.MessageInputI18nFactory;

import java.time.LocalDateTime;

public class ChatMessageContainer extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	protected final MessageInput chatMessageInput = new MessageInput();
	protected final ChatMessageList chatMessageList = new ChatMessageList();

	/**
	 * addComponents is unboxed, so it must not be null.
	 */
	protected ChatMessageContainer(final Boolean addComponents) {
		if (addComponents) {
			addComponents();
		}
	}

	public ChatMessageContainer() {
		this(true);
	}

	protected void addComponents() {
		addClassNames("w-full", "flex", "flex-auto");
		setSizeFull();

		addClassNames("flex-auto", "overflow-hidden");

		addMessageList();
		addInputs();
	}

	protected void addMessageList() {
		// scrollToEnd finds the list by this id, so the two must change together and the id must
		// be unique on the page.
		chatMessageList.setId("chat-message-list-container");
		chatMessageList.setSizeFull();
		add(chatMessageList);
		// Expanding the list gives it the remaining height, which keeps the input at the bottom.
		expand(chatMessageList);
	}

	protected void addInputs() {
		chatMessageInput.setI18n(MessageInputI18nFactory.getI18n(this::getTranslation));
		chatMessageInput.setWidthFull();
		add(chatMessageInput);
	}

	public void reset() {
		chatMessageList.reset();
	}

	public void setInputEnabled(Boolean enabled) {
		chatMessageInput.setEnabled(enabled);
	}

	public void addSubmitListener(ComponentEventListener<MessageInput.SubmitEvent> listener) {
		chatMessageInput.addSubmitListener(listener);
	}

	/**
	 * With isReplacement the list's last item is removed before this one is added.
	 */
	public void addItem(ChatAvatarItem item, boolean isReplacement) {
		chatMessageList.addItem(item, isReplacement);
	}

	public void addItem(LocalDateTime sendTime, String message, String user, boolean isReplacement, boolean convertToHtml) {
		chatMessageList.addItem(sendTime, message, user, isReplacement, convertToHtml);
	}

	public void addItem(String message, String user, boolean isReplacement, boolean convertToHtml) {
		addItem(LocalDateTime.now(), message, user, isReplacement, convertToHtml);
	}

	/**
	 * Runs in the browser and scrolls the list element to its full scrollHeight, i.e. its bottom.
	 * It needs addMessageList to have run so the element exists.
	 */
	public void scrollToEnd() {
		getElement().executeJs("""
					const el = document.getElementById("chat-message-list-container");
					el.scrollTo(0, el.scrollHeight);
				""");
	}

}
