/*
 * Shows the current user's chat history as a favorites section followed by a history section
 * filtered by tool and age. Chats are loaded once per build from the repository, chats flagged
 * deleted are dropped, and the rest are sorted newest first. Each item gets this view as its
 * ChatHistoryAction, so rename, delete, favorite and rating calls come back here. Every change,
 * including a tool selection, writes chat metadata or view state and then rebuilds the whole
 * content with removeAll and regeneration. Deletion only sets a metadata flag, so the chat stays
 * in the repository.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.persistence.entity.Chat;
import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.ChatHistoryAction;
import fi.valnotia.ai.vaadin.cs.ChatHistoryConfiguration;
import fi.valnotia.ai.vaadin.cs.ChatHistoryConfigurationProps;
import fi.valnotia.ai.vaadin.cs.ChatPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.ChatHistoryAvatarItem;
import fi.valnotia.utils.string.StringUtils;

import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class ChatHistoryBaseView extends VerticalLayout implements ChatHistoryAction{

	private static final long serialVersionUID = 1L;

	private final ChatRepository chatRepository;
	/**
	 * Configurations sorted by display title, ignoring case, so the tool select lists them in that
	 * order.
	 */
	private final List<ChatHistoryConfiguration> configs;
	private final UserIdentity userIdentity;
	/**
	 * History age limit in days; favorites ignore it.
	 */
	private final int daysToShow;
	/**
	 * Lazily filled cache from tool type to configuration. computeIfAbsent stores nothing when no
	 * configuration matches, so unmatched types are searched again on every build.
	 */
	private Map<String, ChatHistoryConfiguration> configsByType = new HashMap<>();
	/**
	 * Null means no tool is chosen and chats of every configured type are shown.
	 */
	private ChatHistoryConfiguration selectedConfiguration;

	public ChatHistoryBaseView(ChatRepository chatRepository, UserProfileService userProfileService, ChatHistoryConfigurationProps chatHistoryConfigurationProps) {
		this.chatRepository = chatRepository;
		this.configs = chatHistoryConfigurationProps.getConfigurations().stream().sorted((a, b) -> getTitle(a).compareToIgnoreCase(getTitle(b))).toList();
		// A missing setting falls back to 30, so a chat created 31 days ago is left out of the
		// history section.
		this.daysToShow = Optional.ofNullable(chatHistoryConfigurationProps.getDaysToShow()).orElse(30);
		// The identity is fetched once here, and every later load in this view uses it.
		this.userIdentity = userProfileService.fetchUserIdentity();

		createContent();
	}

	private void createContent(boolean isRefresh) {
		// Without removeAll a rebuild would append a second copy of the headings, select and items
		// below the old ones.
		if (isRefresh) {
			removeAll();
		}
		setWidth("100%");
		getStyle().set("flex-grow", "1");
		generateHistoryContent();
	}

	private void createContent() {
		createContent(false);
	}

	private void generateHistoryContent() {
		// With no configurations only the no-history message is shown; the repository is not
		// queried and no favorites section appears.
		if (configs == null || configs.isEmpty()) {
			generateNoChatsMessage(getTranslation("view.chatHistory.noHistory"));
		} else {
			// Boolean.parseBoolean treats anything other than "true", ignoring case, as false, so
			// chats with a missing or other deleted value stay visible.
			var allChats = chatRepository.findAllByUserIdentity(userIdentity).stream()
					.filter(c -> !c.getMetadata(ChatPropertyUtils.PROPERTY_DELETED).map(Boolean::parseBoolean).orElse(false))
					.sorted(Comparator.comparing(Chat::getCreationTime).reversed())
					.toList();
			// Both sections get the same filtered, sorted list, so favorites always come first on
			// the page.
			generateFavoriteChatsContent(allChats);
			generateChatHistoryContent(allChats);
		}
	}

	private void generateFavoriteChatsContent(List<Chat> allChats) {
		add(new H3(getTranslation("view.chatHistory.favorites")));
		// Favorites are not limited by the tool selection or by the age cutoff.
		var favChats = allChats.stream().filter(c -> c.getMetadata(ChatPropertyUtils.PROPERTY_FAVORITE).map(Boolean::parseBoolean).orElse(false)).toList();
		if (favChats.isEmpty()) {
			generateNoChatsMessage(getTranslation("view.chatHistory.noFavorites"));
		} else {
			addChatItems(favChats);
		}
		add(new Hr());
	}

	private void generateChatHistoryContent(List<Chat> allChats) {
		add(new H3(getTranslation("view.chatHistory.history")));
		// The select is recreated on every build, which keeps it below the history heading.
		createToolSelect().ifPresent(select -> add(select));
		// isAfter is strict, so a chat created exactly at the cutoff instant is excluded.
		var cutoff = OffsetDateTime.now().minusDays(daysToShow);
		var selectedTypes = getSelectedConfigurations();
		// Favorites are excluded here because they already appear in the favorites section.
		var chats = allChats.stream()
				.filter(c -> selectedTypes.contains(c.getTool()))
				.filter(c -> !c.getMetadata(ChatPropertyUtils.PROPERTY_FAVORITE).map(Boolean::parseBoolean).orElse(false))
				.filter(c -> c.getCreationTime().isAfter(cutoff))
				.toList();
		// This check runs before addChatItems drops chats without a summary or a matching
		// configuration.
		if (chats.isEmpty()) {
			generateNoChatsMessage(getTranslation("view.chatHistory.noHistory"));
		} else {
			addChatItems(chats);
		}
	}

	private Optional<Select<ChatHistoryConfiguration>> createToolSelect() {
		// With fewer than two configurations there is nothing to choose; selectedConfiguration
		// stays null and all types are shown.
		if (configs.size() < 2) {
			return Optional.empty();
		}
		var toolSelect = new Select<ChatHistoryConfiguration>();
		toolSelect.setWidth("20em");
		toolSelect.getStyle().setPaddingTop("0px");
		toolSelect.setItems(configs);
		toolSelect.setLabel(getTranslation("view.chatHistory.toolSelect.title"));
		// The empty choice yields a null value, which getSelectedConfigurations reads as all
		// tools.
		toolSelect.setEmptySelectionAllowed(true);
		toolSelect.setEmptySelectionCaption(getTranslation("view.chatHistory.toolSelect.default"));
		toolSelect.setItemLabelGenerator(configuration -> getTitle(configuration));
		// The previous selection is restored because the select is rebuilt each time. The value is
		// set before the listener is added, so restoring it does not trigger another rebuild.
		toolSelect.setValue(selectedConfiguration);
		toolSelect.addValueChangeListener(event -> {
			selectedConfiguration = event.getValue();
			createContent(true);
		});
		return Optional.of(toolSelect);
	}

	private List<String> getSelectedConfigurations() {
		// A chosen configuration yields a one-element list of its type; null yields the types of
		// all configurations.
		return Optional.ofNullable(selectedConfiguration).map(ChatHistoryConfiguration::type).map(List::of).orElse(configs.stream().map(ChatHistoryConfiguration::type).toList());
	}

	private void addChatItems(List<Chat> chats) {
		// Chats with a missing or empty summary are skipped, as are chats whose tool matches no
		// configuration. The remaining chats keep their input order.
		chats.stream()
				.filter(c -> {
					var summary = c.getMetadata(ChatPropertyUtils.PROPERTY_SUMMARY).orElse(null);
					return summary != null && !summary.isEmpty();
				})
				.filter(c -> configsByType.computeIfAbsent(c.getTool(), type -> configs.stream().filter(conf -> conf.type().equals(type)).findFirst().orElse(null)) != null)
				.map(c -> new ChatHistoryAvatarItem(c, configsByType.get(c.getTool()), this))
				.forEach(item -> {
					add(item);
				});
	}

	@Override
	public void showEditDialog(Chat chat) {
		Dialog editChatDialog = new Dialog();
		editChatDialog.setWidth("400px");
		editChatDialog.setHeaderTitle(getTranslation("view.chatHistory.renameChat"));

		VerticalLayout contentLayout = new VerticalLayout();
		contentLayout.setWidthFull();
		contentLayout.setPadding(false);
		contentLayout.setMargin(false);

		var updatedChatSummary = new TextArea(getTranslation("view.chatHistory.newName"));
		updatedChatSummary.setWidthFull();
		contentLayout.add(updatedChatSummary);

		editChatDialog.add(contentLayout);
		var submitButton = new Button(getTranslation("common.save"), e -> {
			// The input is trimmed, so blank input saves nothing and leaves the dialog open.
			String updatableValue = updatedChatSummary.getValue().trim();
			if (!updatableValue.isEmpty()) {
				renameChat(chat, updatableValue);
				editChatDialog.close();
			}
		});
		submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		submitButton.getStyle().set("margin-right", "auto");
		editChatDialog.getFooter().add(submitButton);

		var cancelButton = new Button(getTranslation("common.cancel"), e -> editChatDialog.close());
		cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		editChatDialog.getFooter().add(cancelButton);

		editChatDialog.open();
	}

	@Override
	public void showRemovalDialog(Chat chat) {
		Dialog removalDialog = new Dialog();
		removalDialog.setHeaderTitle(getTranslation("view.chatHistory.confirmDelete.title"));
		removalDialog.add(getTranslation("view.chatHistory.confirmDelete.dialog"));

		var deleteButton = new Button(getTranslation("common.delete"), e -> {
			removeChat(chat);
			removalDialog.close();
		});
		deleteButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
		deleteButton.getStyle().set("margin-right", "auto");
		removalDialog.getFooter().add(deleteButton);

		var cancelButton = new Button(getTranslation("common.cancel"), e -> removalDialog.close());
		cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		removalDialog.getFooter().add(cancelButton);

		removalDialog.open();
	}

	@Override
	public void toggleFavorite(Chat chat) {
		// A missing favorite value counts as not favorite.
		var isFavorite = chat.getMetadata(ChatPropertyUtils.PROPERTY_FAVORITE).map(Boolean::parseBoolean).orElse(false);
		chat.setMetadata(ChatPropertyUtils.PROPERTY_FAVORITE, String.valueOf(!isFavorite));
		chatRepository.save(chat);
		// The rebuild moves the chat between the favorites and history sections.
		createContent(true);
		// The message depends on the state before the toggle: a chat that was a favorite gets the
		// removed message.
		showNotification(isFavorite ? getTranslation("view.chatHistory.removedFromFavorites") : getTranslation("view.chatHistory.addedToFavorites"));
	}
	
	@Override
	public void setChatRating(Chat chat, Integer rating) {
		// The chat is reloaded by id when present, otherwise the given object is used. The rating
		// is saved without rebuilding the content.
		var managed = chatRepository.findById(chat.getId()).orElse(chat);
		managed.setMetadata(ChatPropertyUtils.PROPERTY_RATING, rating);
		chatRepository.save(managed);
	}

	private void renameChat(Chat chat, String updatedSummary) {
		chat.setMetadata(ChatPropertyUtils.PROPERTY_SUMMARY, updatedSummary);
		chatRepository.save(chat);
		createContent(true);
	}

	private void removeChat(Chat chat) {
		// generateHistoryContent filters on this flag, so the rebuild hides the chat.
		chat.setMetadata(ChatPropertyUtils.PROPERTY_DELETED, "true");
		chatRepository.save(chat);
		createContent(true);
	}

	private static void showNotification(String message) {
		// The notification stays for 3000 milliseconds, centered on the screen.
		Notification.show(message, 3000, Notification.Position.MIDDLE);
	}

	private void generateNoChatsMessage(String message) {
		var noChatHistory = new Span(message);
		noChatHistory.addClassNames("text-l", "text-primary");
		add(noChatHistory);
	}

	private String getTitle(ChatHistoryConfiguration configuration) {
		if (configuration == null) {
			return getTranslation("view.chatHistory.toolSelect.default");
		}
		// A translation key with text takes precedence; otherwise the configured title is shown as
		// is.
		return StringUtils.hasText(configuration.translationKey()) ? getTranslation(configuration.translationKey()) : configuration.title();
	}

}
