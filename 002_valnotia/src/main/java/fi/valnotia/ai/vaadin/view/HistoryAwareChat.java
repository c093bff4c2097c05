package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.Component;

/**
 * This interface needs to be implemented by any chat-component which supports
 * continuing an existing chat from the chat history.
 *
 */
public interface HistoryAwareChat<T extends Component> {

   /**
    * Initialize the chat with existing chat
    *
    * @param chatId id of the chat to continue
    */
   void startChatWithHistory(String chatId);
}
