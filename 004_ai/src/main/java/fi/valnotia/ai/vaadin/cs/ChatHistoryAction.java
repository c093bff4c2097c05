/*
 * Operations on a Chat: opening edit or removal dialogs, toggling favorite, setting a rating.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.spring.chat.persistence.entity.Chat;

public interface ChatHistoryAction {

    void showEditDialog(Chat chat);

    void showRemovalDialog(Chat chat);

    void toggleFavorite(Chat chat);

    void setChatRating(Chat chat, Integer chatRating);
}
