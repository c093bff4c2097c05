/*
 * Base for chat views that builds their AiChatComponent in the constructor, so the component
 * exists when the inherited init adds it to the layout. Subclasses implement createChatPrompt; the
 * component calls it through a method reference to turn the message list into a prompt. The
 * runtime subclass is passed along as well.
 */
package fi.valnotia.ai.vaadin.view;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.ChatRepository;
import fi.valnotia.ai.vaadin.PromptRepository;
import fi.valnotia.ai.vaadin.component.AiChatComponent;
import fi.valnotia.ai.vaadin.component.ChatSummaryPromptFunction;
import fi.valnotia.ai.vaadin.util.ChatUtils;

import java.io.Serial;
import java.util.List;

public abstract class ChatBaseView extends ChatHistoryAwareView {

    @Serial
    private static final long serialVersionUID = 1L;
    private final AiChatComponent aiChatComponent;

    public ChatBaseView(ChatApi chatApi, ChatRepository chatRepository, PromptRepository promptRepository, AsyncRunner asyncRunner, ChatSummaryPromptFunction chatSummaryPromptFunction) {
        aiChatComponent = new AiChatComponent(chatApi, chatRepository, promptRepository, getClass(), this::createChatPrompt, chatSummaryPromptFunction, asyncRunner);
    }

    /**
     * Defaults the summary function to ChatUtils::createSummaryPrompt.
     */
    public ChatBaseView(ChatApi chatApi, ChatRepository chatRepository, PromptRepository promptRepository, AsyncRunner asyncRunner) {
        this(chatApi, chatRepository, promptRepository, asyncRunner, ChatUtils::createSummaryPrompt);
    }

    @Override
    public AiChatComponent getChatComponent() {
        return aiChatComponent;
    }

    protected abstract ChatPrompt createChatPrompt(List<Message> messages);

}
