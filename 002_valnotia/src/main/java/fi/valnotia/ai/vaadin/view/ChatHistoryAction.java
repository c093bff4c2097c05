/*
 * Operations on a single Chat: opening edit or removal dialogs, toggling favourite status and
 * setting a rating.
 */
package fi.valnotia.ai.vaadin.view;

import fi.valnotia.ai.vaadin.entity.Chat;

public interface ChatHistoryAction {

    void showEditDialog(Chat chat);

    void showRemovalDialog(Chat chat);

    void toggleFavorite(Chat chat);

    void setChatRating(Chat chat, Integer rating);

}
