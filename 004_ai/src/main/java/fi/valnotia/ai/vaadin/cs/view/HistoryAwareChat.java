/*
 * Declares the chat-id query parameter name and the call that resumes a chat from that id.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.Component;

import fi.valnotia.ai.vaadin.cs.HasTopbarComponent;

public interface HistoryAwareChat<T extends Component> extends HasTopbarComponent {

  String CHAT_ID_PARAM = "chatId";

  void startChatWithHistory(String chatId, boolean isRedirected);
}
