/*
 * Builds a vertical page of the signed-in user's chats: a favorites section first, then one
 * section per configured chat type listing non-favorite chats newer than that type's cutoff. Rows
 * are ChatHistoryAvatarItem components that receive this view as their action handler. The rename,
 * delete, favorite and rating actions come back through the ChatHistoryAction methods, which
 * persist through ChatRepository. Rename, delete and favorite then rebuild the whole page with
 * createContent(true). Rating saves without a rebuild.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.ChatHistoryConfiguration;
import fi.valnotia.ai.vaadin.ChatHistoryConfigurationProps;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.component.ChatHistoryAvatarItem;
import fi.valnotia.ai.vaadin.entity.Chat;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.utils.string.StringUtils;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Render a page with a favorite conversation and chat conversation histories using the provided
 * {@link ChatHistoryConfiguration} configurations. The chat history will display also a header configured
 * by the same configurations.
 */
public abstract class ChatHistoryBaseView extends VerticalLayout implements ChatHistoryAction {


   private static final long serialVersionUID = 1L;

   /**
    * Used when a configuration leaves daysToShow null, so that type lists chats from the last 30
    * days.
    */
   private static final int DEFAULT_DAYS_TO_SHOW = 30;

   private final ChatRepository chatRepository;

   private final ChatHistoryConfigurationProps chatHistoryConfigurationProps;

   public ChatHistoryBaseView(ChatRepository chatRepository,
                              ChatHistoryConfigurationProps chatHistoryConfigurationProps) {
      this.chatRepository = chatRepository;
      this.chatHistoryConfigurationProps = chatHistoryConfigurationProps;

      // The first build passes false because the layout is still empty and there is nothing to
      // remove.
      createContent(false);
   }

   /**
    * Every later call should pass true; otherwise the new sections are appended below the existing
    * ones and the page shows each chat twice.
    */
   public void createContent(boolean isRefresh) {
      if (isRefresh) {
         removeAll();
      }

      setWidth("100%");
      getStyle().set("flex-grow", "1");

      generateHistoryContent();
   }

   private void generateHistoryContent() {
      final List<ChatHistoryConfiguration> configs =
         chatHistoryConfigurationProps.getConfigurations();
      // With a null or empty configuration list, only the no-history message is shown, and the
      // favorites section is skipped too.
      if (configs == null || configs.isEmpty()) {
         generateNoChatsMessage(getTranslation("view.chatHistory.noHistory"));
         return;
      }

      generateFavoriteChatsContent();
      generateChatHistoryContent();
   }

   private void generateFavoriteChatsContent() {
      add(new H3(getTranslation("view.chatHistory.favorites")));

      final List<Chat> chats = chatRepository.findFavoriteChats(AuthUtils.getEmail());
      // Collectors.toMap throws IllegalStateException if two configurations share the same type,
      // so types must be unique.
      final Map<String, ChatHistoryConfiguration> configsByType = chatHistoryConfigurationProps.getConfigurations()
         .stream()
         .collect(Collectors.toMap(ChatHistoryConfiguration::type, c -> c));

      if (chats.isEmpty()) {
         generateNoChatsMessage(getTranslation("view.chatHistory.noFavorites"));
      } else {
         // A favorite is shown only if it has a non-empty summary and its chat type matches a
         // configuration; all others are silently left out.
         chats.stream()
            .filter(c -> c.getSummary() != null && !c.getSummary()
               .isEmpty())
            .filter(c -> configsByType.get(c.getChatType()) != null)
            .<ChatHistoryAvatarItem> map(c -> new ChatHistoryAvatarItem(c, configsByType.get(c.getChatType()), this))
            .forEach(this::add);

      }

      add(new Hr());
   }

   private void generateChatHistoryContent() {
      for (final ChatHistoryConfiguration config : chatHistoryConfigurationProps.getConfigurations()) {
         String titleString = "";
         // A non-blank translationKey takes priority over the literal title.
         if (StringUtils.hasText(config.translationKey())) {
            titleString = getTranslation(config.translationKey());

         } else {
            titleString = config.title();
         }
         add(new H3("%s".formatted(titleString)));

         // Default to 30 days of history
         final List<Chat> chats =
            chatRepository.findNonFavoriteChats(AuthUtils.getEmail(), config.type(),
               LocalDate.now()
                  .minusDays(Optional.ofNullable(config.daysToShow())
                     .orElse(DEFAULT_DAYS_TO_SHOW))
                  .atStartOfDay());

         // The message appears only when the query returns nothing; if every returned chat has an
         // empty summary, the section shows only its heading and divider.
         if (chats.isEmpty()) {
            generateNoChatsMessage(getTranslation("view.chatHistory.noHistory"));
         } else {
            // Chats are not filtered by type here, because the repository query is already scoped
            // to config.type().
            chats.stream()
               .filter(c -> c.getSummary() != null && !c.getSummary()
                  .isEmpty())
               .<ChatHistoryAvatarItem> map(c -> new ChatHistoryAvatarItem(c, config, this))
               .forEach(this::add);
         }
         add(new Hr());
      }
   }

   @Override
   public void showEditDialog(final Chat chat) {
      final Dialog editChatDialog = new Dialog();
      editChatDialog.setWidth("400px");
      editChatDialog.setHeaderTitle(getTranslation("view.chatHistory.renameChat"));

      final VerticalLayout contentLayout = new VerticalLayout();
      contentLayout.setWidthFull();
      contentLayout.setPadding(false);
      contentLayout.setMargin(false);

      final TextArea updatedChatSummary = new TextArea(getTranslation("view.chatHistory.newName"));
      updatedChatSummary.setWidthFull();
      contentLayout.add(updatedChatSummary);
      editChatDialog.add(contentLayout);

      final Button submitButton = new Button(getTranslation("common.save"), (ComponentEventListener<ClickEvent<Button>>) e -> {
         final String updatableValue = updatedChatSummary.getValue()
            .trim();
         // The input is trimmed, and a blank value leaves the dialog open with nothing saved, so a
         // chat's summary never becomes empty through this dialog.
         if (!updatableValue.isEmpty()) {
            renameChat(chat, updatableValue);
            editChatDialog.close();
         }
      });
      submitButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
      submitButton.getStyle()
         .set("margin-right", "auto");
      editChatDialog.getFooter()
         .add(submitButton);

      final Button cancelButton = new Button(getTranslation("common.cancel"), e -> editChatDialog.close());
      cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
      editChatDialog.getFooter()
         .add(cancelButton);

      editChatDialog.open();
   }

   @Override
   public void showRemovalDialog(final Chat chat) {
      final Dialog removalDialog = new Dialog();
      removalDialog.setHeaderTitle(getTranslation("view.chatHistory.confirmDelete.title"));
      removalDialog.add(getTranslation("view.chatHistory.confirmDelete.dialog"));

      final Button deleteButton = new Button(getTranslation("common.delete"), e -> {
         removeChat(chat);
         removalDialog.close();
      });
      deleteButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR);
      deleteButton.getStyle()
         .set("margin-right", "auto");
      removalDialog.getFooter()
         .add(deleteButton);

      final Button cancelButton = new Button(getTranslation("common.cancel"), e -> removalDialog.close());
      cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
      removalDialog.getFooter()
         .add(cancelButton);

      removalDialog.open();
   }

   @Override
   public void toggleFavorite(final Chat chat) {
      // The flag is flipped on the passed entity before saving, so the notification below reads
      // the new state: a chat that was a favorite is now false and gets the removed message.
      chat.setFavorite(!chat.isFavorite());
      chatRepository.save(chat);
      createContent(true);
      showNotification(!chat.isFavorite() ? getTranslation("view.chatHistory.removedFromFavorites") : getTranslation("view.chatHistory.addedToFavorites"));
   }

   @Override
   public void setChatRating(Chat chat, Integer rating) {
      chat.setChatRating(rating);
      // No rebuild happens here, so the rating stays only in the row component that called this
      // method.
      chatRepository.save(chat);
   }

   private static void showNotification(final String message) {
      // The notification stays for 3000 ms and is shown in the middle of the screen.
      Notification.show(message, 3000, Notification.Position.MIDDLE);
   }

   private void renameChat(final Chat chat, final String updatedSummary) {
      chat.setSummary(updatedSummary);
      chatRepository.save(chat);
      // The page is rebuilt so that the row shows the new summary.
      createContent(true);
   }

   private void removeChat(final Chat chat) {
      chatRepository.delete(chat);
      // The page is rebuilt because the deleted chat's row would otherwise stay on screen.
      createContent(true);
   }

   private void generateNoChatsMessage(final String message) {
      final Span noChatHistory = new Span(message);
      noChatHistory.addClassNames("text-l", "text-primary");
      add(noChatHistory);
   }

}
