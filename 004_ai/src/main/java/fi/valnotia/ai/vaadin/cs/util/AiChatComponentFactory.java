/*
 * Spring-managed factory that holds the services every chat component needs and passes them to
 * AiChatComponent.builder. A view then supplies only its own class and prompt creator. All
 * dependencies arrive through the constructor and are kept in final fields. Every builder created
 * here therefore receives the same shared instances.
 */
package fi.valnotia.ai.vaadin.cs.util;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.chat.persistence.ChatRepository;
import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.spring.skill.SkillService;
import fi.valnotia.ai.vaadin.cs.ChatLoadingService;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.UISkill;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AiChatComponentFactory
{
	private final ChatApi api;
	private final ChatRepository chatRepository;
	private final ChatLoadingService chatLoadingService;
	private final UserProfileService userProfileService;
	private final ToolConfigurationService toolConfigurationService;

	private final AsyncRunner asyncRunner;
	
	private final SkillService skillService;
	/**
	 * Spring fills this with every UISkill bean in the context, and each builder receives this
	 * same list.
	 */
	private final List<UISkill<?,?>> skills;
	
	@Autowired
	public AiChatComponentFactory(final ChatApi api,
			final ChatRepository chatRepository,
			final ChatLoadingService chatLoadingService,
			final UserProfileService userProfileService,
			final ToolConfigurationService toolConfigurationService,
			final AsyncRunner asyncRunner,
			final SkillService skillService,
			final List<UISkill<?,?>> skills)
	{
		super();
		this.api = api;
		this.chatRepository = chatRepository;
		this.chatLoadingService = chatLoadingService;
		this.userProfileService = userProfileService;
		this.toolConfigurationService = toolConfigurationService;
		this.asyncRunner = asyncRunner;
		this.skillService = skillService;
		this.skills = skills;
	}

	/**
	 * Only the view class and the prompt creator vary per call. Every other argument is a shared
	 * instance held by this factory, given in the order AiChatComponent.builder takes them.
	 */
	public AiChatComponent.Builder builder(
			Class<? extends com.vaadin.flow.component.Component> viewClass,
			BiFunction<Optional<String>, List<Message>, ChatPrompt> promptCreator)
	{
		return AiChatComponent.builder(api,
			chatRepository,
			chatLoadingService,
			userProfileService,
			toolConfigurationService,
			viewClass,
			promptCreator,
			asyncRunner,
			skillService,
			skills);
	}

}
