/*
 * Spring creates this as a singleton that holds the chat, repository, loading, profile and async
 * services. It passes them into each new MeetingNotesComponent alongside the view-specific prompt
 * function, language presets and model names. The views obtain it through their constructor and
 * call createNew once each.
 */
package fi.valnotia.ai.vaadin.cs.view;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.MeetingNotesComponent;
import fi.valnotia.ai.vaadin.cs.component.MeetingNotesComponent.PromptSection;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MeetingNotesComponentFactory {

    private final ChatApi chatApi;
    private final ChatRepository chatRepository;
    private final ChatLoadingService chatLoadingService;
    private final UserProfileService userProfileService;

    private final AsyncRunner asyncRunner;

    /**
     * The constructor is package-private and Spring injects all five services. Each one is
     * required before any component can be created.
     */
    @Autowired
    MeetingNotesComponentFactory(ChatApi chatApi, ChatRepository chatRepository,
            ChatLoadingService chatLoadingService, UserProfileService userProfileService,
            AsyncRunner asyncRunner) {
        this.chatApi = chatApi;
        this.chatRepository = chatRepository;
        this.chatLoadingService = chatLoadingService;
        this.userProfileService = userProfileService;
        this.asyncRunner = asyncRunner;
    }

    /**
     * Each call creates a new component. The injected services are shared by all components, and
     * the caller's arguments are passed through unchanged in constructor order. No pandoc template
     * is given, so DOCX downloads are converted by ChatUtils.
     */
    public MeetingNotesComponent createNew(Class<? extends com.vaadin.flow.component.Component> viewClass,
            Function<Map<PromptSection, String>, ChatPrompt> promptCreator,
            List<Map.Entry<String, String>> languageDetailPresets, Map<Model<ChatApi>, String> modelsWithDisplayNames) {
        return new MeetingNotesComponent(chatApi, chatRepository, chatLoadingService,
                userProfileService, asyncRunner, viewClass, promptCreator, languageDetailPresets,
                modelsWithDisplayNames, null);
    }

}
