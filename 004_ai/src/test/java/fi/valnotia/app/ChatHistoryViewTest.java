/*
 * Creates a chat in the chat view whose message carries a random marker, then finds that chat in
 * the history view by the marker. Clicking the item's star must set the favourite metadata in the
 * repository. Clicking the item's layout must open ChatView again with the same chat id and the
 * marker visible.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.component.ChatHistoryAvatarItem;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A chat shows in the history; it can be made a favourite and opened again in its tool.
 */
class ChatHistoryViewTest extends ViewTestBase {

	@Autowired
	ChatRepository chatRepository;

	@Test
	void listsFavouritesAndOpensAChatAgain() {
		// The random UUID makes the marker unique, so item() finds this chat and not another chat
		// in the history list.
		String marker = "history " + UUID.randomUUID();
		ChatView chatView = navigate(ChatView.class);
		send(marker);
		await(() -> lastBubble().contains("That is"));
		String chatId = chatView.getChatComponent().getChatId();

		navigate(ChatHistoryView.class);
		ChatHistoryAvatarItem item = item(marker);
		// The item's first Icon is taken as the favourite star, and the click event is fired on it
		// directly on the server side.
		Icon star = $(Icon.class, item).all().getFirst();
		ComponentUtil.fireEvent(star, new ClickEvent<>(star));
		assertThat(chatRepository.findByChatId(chatId).orElseThrow()
				.getMetadata(ChatPropertyUtils.PROPERTY_FAVORITE)).contains("true");

		// Clicking the item's first VerticalLayout reopens the chat, so the current view must be a
		// ChatView holding the id read before.
		VerticalLayout chatLayout = $(VerticalLayout.class, item(marker)).all().getFirst();
		ComponentUtil.fireEvent(chatLayout, new ClickEvent<>(chatLayout));
		assertThat(getCurrentView()).isInstanceOf(ChatView.class);
		assertThat(((ChatView) getCurrentView()).getChatComponent().getChatId()).isEqualTo(chatId);
		assertThat(text((ChatView) getCurrentView())).contains(marker);
	}

	/**
	 * Returns the first history item whose text contains the marker, or throws
	 * NoSuchElementException if none does.
	 */
	private ChatHistoryAvatarItem item(String marker) {
		return $(ChatHistoryAvatarItem.class).all().stream().filter(i -> text(i).contains(marker)).findFirst().orElseThrow();
	}
}
