/*
 * Renders one saved chat as a row in a history list: avatar, start time, summary and a short
 * message preview, followed by favorite, rename, remove and rating controls. Clicking the text
 * block navigates to the configured route with a chatId query parameter. Every control hands the
 * chat to ChatHistoryAction instead of changing it here. The favorite icon and the rating are read
 * once at build time, so the row shows the chat's state as of its creation.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.theme.lumo.LumoUtility;

import fi.valnotia.ai.vaadin.ChatHistoryConfiguration;
import fi.valnotia.ai.vaadin.component.form.StarRatingComponent;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.entity.ChatMessage;
import fi.valnotia.ai.vaadin.view.ChatHistoryAction;
import fi.valnotia.utils.DateUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ChatHistoryAvatarItem extends Composite<HorizontalLayout> implements HasSize {
	private static final long serialVersionUID = 1L;

	private final Chat chat;
	private final ChatHistoryAction historyAction;
	private final ChatHistoryConfiguration config;

	/**
	 * The fields are assigned before generateContent because the control builders and click
	 * handler read them.
	 */
	public ChatHistoryAvatarItem(Chat chat, ChatHistoryConfiguration config, ChatHistoryAction historyAction) {
		this.chat = chat;
		this.historyAction = historyAction;
		this.config = config;

		generateContent();
	}

	private void generateContent() {
		HorizontalLayout containerLayout = new HorizontalLayout();

		getContent().setAlignItems(FlexComponent.Alignment.CENTER);

		Span headingDate = new Span(chat.getStartTime().format(DateUtils.FORMAT_DATE_TIME_FI));
		Span headingSummary = new Span(chat.getSummary());
		Span description = new Span(getDescription(chat.getChatMessages()));
		description.getStyle().set("color", "var(--lumo-secondary-text-color)").set("font-size", "var(--lumo-font-size-s)");

		headingDate.addClassName(LumoUtility.FontWeight.BOLD);
		VerticalLayout chatLayout = new VerticalLayout(headingDate, headingSummary, description);
		chatLayout.setPadding(false);
		chatLayout.setSpacing(false);
		chatLayout.setWidth("500px");

		// Only the text column navigates. The icons are its siblings, not its children, so
		// clicking them does not open the chat.
		chatLayout.addClickListener((ComponentEventListener<ClickEvent<VerticalLayout>> & Serializable) e -> handleOnClickEvent());

		containerLayout.setWidth("600px");
		containerLayout.setAlignItems(FlexComponent.Alignment.CENTER);
		// Children are added left to right: text, favorite, rename, remove, rating.
		containerLayout.add(chatLayout, createFavoriteIcon(), createEditChatSummaryIcon(), createRemoveChatIcon(), createChatRatingButton());

		getContent().add(containerLayout);
		getContent().getStyle().set("line-height", "var(--lumo-line-height-m)");
		getContent().getStyle().setCursor("pointer");

		// The container is already at index 0 when setAvatar inspects that position.
		setAvatar(new Avatar());
	}

	private Icon createRemoveChatIcon() {
		Icon icon = VaadinIcon.TRASH.create();
		icon.setTooltipText(getTranslation("component.chatHistoryAvatarItem.removeChat"));

		icon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) e -> historyAction.showRemovalDialog(chat));

		return icon;
	}

	private Icon createEditChatSummaryIcon() {
		Icon icon = VaadinIcon.EDIT.create();
		icon.setTooltipText(getTranslation("component.chatHistoryAvatarItem.renameChat"));

		icon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) e -> historyAction.showEditDialog(chat));

		return icon;
	}

	private Icon createFavoriteIcon() {
		// The filled or outline star and its tooltip are picked from isFavorite when the icon is
		// built; toggling does not rebuild it here.
		Icon icon = chat.isFavorite() ? VaadinIcon.STAR.create() : VaadinIcon.STAR_O.create();
		icon.setTooltipText(chat.isFavorite() ? getTranslation("component.chatHistoryAvatarItem.removeFromFavorites") : getTranslation("component.chatHistoryAvatarItem.saveToFavorites"));

		icon.addClickListener((ComponentEventListener<ClickEvent<Icon>> & Serializable) e -> historyAction.toggleFavorite(chat));

		return icon;
	}

	private StarRatingComponent createChatRatingButton() {
		// The rating starts from the chat's stored rating, and every value change is forwarded to
		// setChatRating with this chat.
		StarRatingComponent rating = new StarRatingComponent(chat.getChatRating(), this::getTranslation);
		rating.addValueChangeListener(val -> historyAction.setChatRating(chat, val));
		rating.addClassName("pl-s");

		return rating;
	}

	private void handleOnClickEvent() {
		// For example, a chat id of "abc" yields the configured route with ?chatId=abc.
		UI.getCurrent().navigate(config.route(), new QueryParameters(Map.of("chatId", List.of(chat.getChatId()))));
	}

	/**
	 * Replaces an existing avatar at position 0, or otherwise inserts the new one in front; a
	 * non-Avatar first child is kept. Being public, it lets callers swap the default empty Avatar
	 * later.
	 */
	public void setAvatar(Avatar avatar) {
		if (getContent().getComponentAt(0) instanceof Avatar existing) {
			existing.removeFromParent();
		}

		getContent().addComponentAsFirst(avatar);
	}

	/**
	 * Picks the first USER message, otherwise the first message of any role, otherwise none. A
	 * missing message or null text gives "". Text over 150 characters is cut to its first 150 plus
	 * "...", so a 200-character message becomes 153 characters.
	 */
	private static String getDescription(List<ChatMessage> messages) {
		ChatMessage message = messages.stream().filter(m -> m.getRole() == ChatMessage.ChatMessageRole.USER).findFirst().orElse(messages.isEmpty() ? null : messages.get(0));

		if (message == null || message.getMessage() == null) {
			return "";
		}

		return message.getMessage().length() > 150 ? "%s...".formatted(message.getMessage().substring(0, 150)) : message.getMessage();
	}
}
