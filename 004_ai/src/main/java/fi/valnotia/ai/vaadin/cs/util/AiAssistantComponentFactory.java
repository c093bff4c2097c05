/*
 * Spring-managed factory that receives the shared chat, assistant, persistence, profile and async
 * services once and passes them to AiAssistantComponent.builder, so a caller supplies only the
 * per-view parts: the view class, the assistant prompt and the summary model.
 */
package fi.valnotia.ai.vaadin.cs.util;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiAssistantComponent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean, so views can have it injected instead of wiring six services
 * themselves.
 */
@Component
public class AiAssistantComponentFactory {
    /**
     * All six fields are final and assigned only in the constructor, so every builder call
     * receives the same injected instances.
     */
    private final ChatApi chatApi;
    private final AssistantApi assistantApi;
    private final ChatRepository chatRepository;
    private final ChatLoadingService chatLoadingService;
    private final UserProfileService userProfileService;
    private final AsyncRunner asyncRunner;

    /* Constructor */
    @Autowired
    public AiAssistantComponentFactory(
            ChatApi chatApi, AssistantApi assistantApi,
            ChatRepository chatRepository,
            ChatLoadingService chatLoadingService,
            UserProfileService userProfileService,
            AsyncRunner asyncRunner) {
        this.chatApi = chatApi;
        this.assistantApi = assistantApi;
        this.chatRepository = chatRepository;
        this.chatLoadingService = chatLoadingService;
        this.userProfileService = userProfileService;
        this.asyncRunner = asyncRunner;
    }

    public AiAssistantComponent.Builder builder(
            Class<? extends com.vaadin.flow.component.Component> viewClass,
            AssistantPrompt assistantPrompt,
            Model<ChatApi> summaryModel) {
        // The per-call arguments are interleaved with the injected services in the order the
        // static builder declares its parameters.
        return AiAssistantComponent.builder(
                chatApi,
                assistantApi,
                assistantPrompt,
                summaryModel,
                chatRepository,
                chatLoadingService,
                userProfileService,
                viewClass,
                asyncRunner);
    }

}
