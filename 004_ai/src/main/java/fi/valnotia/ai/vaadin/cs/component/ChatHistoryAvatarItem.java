/*
 * Builds one clickable row in a chat history list: an avatar, then a fixed-width block showing the
 * chat's creation time, tool label, summary and fallback text, followed by favorite, rename,
 * delete and rating controls. Every control hands the chat to the shared ChatHistoryAction, while
 * clicking the text block navigates to the configured route with the chat's id as a query
 * parameter. The constructor stores its inputs before building the content, because the builders
 * read them.
 */
package fi.valnotia.ai.vaadin.cs.component;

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

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.vaadin.cs.ChatHistoryAction;
import fi.valnotia.ai.vaadin.cs.ChatHistoryConfiguration;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.component.form.StarRatingComponent;
import fi.valnotia.utils.DateUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ChatHistoryAvatarItem extends Composite<HorizontalLayout> implements HasSize {

	private static final long serialVersionUID = 1L;

	private final Chat chat;

	private final ChatHistoryAction historyAction;

	private final ChatHistoryConfiguration config;

	public ChatHistoryAvatarItem(Chat chat, ChatHistoryConfiguration config, ChatHistoryAction historyAction) {
		this.chat = chat;
		this.historyAction = historyAction;
		this.config = config;
		generateContent();
	}

	/**
	 * The outer content holds an avatar and the inner container. The container is added before
	 * setAvatar runs, so setAvatar finds a component at index 0.
	 */
	private void generateContent() {
		HorizontalLayout containerLayout = new HorizontalLayout();
		getContent().setAlignItems(FlexComponent.Alignment.CENTER);
		// The creation time is converted to local time and shown in the Finnish date-time format.
		Span headingDate = new Span(DateUtils.toLocalDateTimeFi(chat.getCreationTime()).format(DateUtils.FORMAT_DATE_TIME_FI));
		Span tool = new Span(generateChatType(config));
		// A missing summary or fallback shows as an empty span, not as missing text.
		Span headingSummary = new Span(chat.getMetadata(ChatPropertyUtils.PROPERTY_SUMMARY).orElse(""));
		Span description = new Span(chat.getMetadata(ChatPropertyUtils.PROPERTY_SUMMARY_FALLBACK).orElse(""));
		description.getStyle().set("color", "var(--lumo-secondary-text-color)").set("font-size", "var(--lumo-font-size-s)");
		headingDate.addClassName("font-bold");
		tool.getStyle().set("font-style", "italic").set("font-size", "var(--lumo-font-size-s)");
		VerticalLayout chatLayout = new VerticalLayout(headingDate, tool, headingSummary, description);
		chatLayout.setPadding(false);
		chatLayout.setSpacing(false);
		chatLayout.setWidth("500px");
		// Only the text block navigates. The icons and the rating are its siblings, not its
		// children, so clicking them triggers just their own action. The pointer cursor set below
		// still covers the whole row.
		chatLayout.addClickListener((ComponentEventListener & Serializable) (e) -> handleOnClickEvent());
		containerLayout.setWidth("600px");
		containerLayout.setAlignItems(FlexComponent.Alignment.CENTER);
		containerLayout.add(chatLayout, createFavoriteIcon(), createEditChatSummaryIcon(), createRemoveChatIcon(), createChatRatingButton());
		getContent().add(containerLayout);
		getContent().getStyle().set("line-height", "var(--lumo-line-height-m)");
		getContent().getStyle()
				.setCursor("pointer");
		setAvatar(new Avatar());
	}

	private String generateChatType(ChatHistoryConfiguration configuration) {
		// A non-blank translation key wins over the plain title. With a key set, the title is
		// never shown.
		return StringUtils.hasText(configuration.translationKey()) ? getTranslation(configuration.translationKey()) : configuration.title();
	}

	private Icon createRemoveChatIcon() {
		Icon icon = VaadinIcon.TRASH.create();
		icon.setTooltipText(getTranslation("component.chatHistoryAvatarItem.removeChat"));
		icon.addClickListener((ComponentEventListener & Serializable) (e) -> historyAction.showRemovalDialog(chat));
		return icon;
	}

	private Icon createEditChatSummaryIcon() {
		Icon icon = VaadinIcon.EDIT.create();
		icon.setTooltipText(getTranslation("component.chatHistoryAvatarItem.renameChat"));
		icon.addClickListener((ComponentEventListener & Serializable) (e) -> historyAction.showEditDialog(chat));
		return icon;
	}

	private Icon createFavoriteIcon() {
		// Boolean.parseBoolean is true only for "true", ignoring case. Any other stored value, or
		// no value, shows the chat as not a favorite.
		boolean isFavorite = chat.getMetadata(ChatPropertyUtils.PROPERTY_FAVORITE)
				.map(Boolean::parseBoolean)
				.orElse(false);
		Icon icon = isFavorite ? VaadinIcon.STAR.create() : VaadinIcon.STAR_O.create();
		icon.setTooltipText(isFavorite ? getTranslation("component.chatHistoryAvatarItem.removeFromFavorites") : getTranslation("component.chatHistoryAvatarItem.saveToFavorites"));
		icon.addClickListener((ComponentEventListener & Serializable) (e) -> historyAction.toggleFavorite(chat));
		return icon;
	}

	private StarRatingComponent createChatRatingButton() {
		// A chat with no stored rating passes null, so the component starts with no rating.
		Integer rating = chat.getMetadata(ChatPropertyUtils.PROPERTY_RATING).orElse(null);
		StarRatingComponent ratingComponent = new StarRatingComponent(rating, this::getTranslation);
		// Each value change is passed straight to the action, together with the chat.
		ratingComponent.addValueChangeListener(val -> historyAction.setChatRating(chat, val));
		ratingComponent.addClassName("pl-s");
		return ratingComponent;
	}

	private void handleOnClickEvent() {
		// List.of rejects null, so this needs a non-null chat id.
		UI.getCurrent()
				.navigate(config.route(), new QueryParameters(Map.of("chatId", List.of(chat.getChatId()))));
	}

	// Replaces the current avatar, if there is one, with the given avatar
	public void setAvatar(Avatar avatar) {
		// Only an Avatar at index 0 is removed. On the first call that slot holds the container,
		// so the new avatar is simply placed in front of it.
		if (getContent().getComponentAt(0) instanceof Avatar existing) {
			existing.removeFromParent();
		}
		getContent().addComponentAsFirst(avatar);
	}

}
