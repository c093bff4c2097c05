package fi.valnotia.ai.vaadin.cs.view;

import fi.valnotia.ai.spring.chat.prompt.ChatPrompt;
import fi.valnotia.ai.spring.chat.prompt.ChatPromptTemplateParser;
import fi.valnotia.ai.spring.chat.prompt.Message;
import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;
import fi.valnotia.ai.vaadin.cs.component.AiChatComponent;
import fi.valnotia.ai.vaadin.cs.component.form.FormDialog;
import fi.valnotia.ai.vaadin.cs.component.form.TextAreaForm;
import fi.valnotia.ai.vaadin.cs.util.AiChatComponentFactory;
import fi.valnotia.ai.vaadin.cs.util.FormUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Abstract base view for handling AI chat components using a template to generate prompt.
 * Each view that extends this component must provide the resource store holding the template.
 */
public abstract class ChatTemplateBaseView extends ChatHistoryAwareView {
	
	/**
	 * Serial version UID for serialization support in Vaadin views.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Built once in the constructor from the builder chain and never replaced.
	 */
	private final AiChatComponent aiChatComponent;
	
    /**
     * Dialog for editing the prompt template. Opened via AI Chat command.
     */
	private final FormDialog<TextAreaForm, String> templateEditFormDialog = FormUtils.createTemplateFormDialog(getResourceStore());

	/**
	 * Constructor for the base class. Initializes and configures the {@link AiChatComponent.Builder}
	 * and builds the {@link AiChatComponent}.
	 * @param aiChatComponentFactory The factory to be used to create the AI Chat Component
	 */
	public ChatTemplateBaseView(AiChatComponentFactory aiChatComponentFactory) {

		// The template dialog field is already initialized here, since field initializers run
		// before the constructor body. Both it and addBuilderOptions call overridable methods
		// before subclass fields are assigned, so overrides of getResourceStore and
		// addBuilderOptions must not rely on subclass fields.
		AiChatComponent.Builder builder = aiChatComponentFactory.builder(getClass(), this::createChatPrompt)
				.withCommandCreator(
						FormUtils.createPromptEditChatCommandHandler(
								templateEditFormDialog, adminOnyPromptEdit())
						);

		// The hook's return value replaces the builder, so it must not return null or build()
		// below throws.
		builder = addBuilderOptions(builder);
		
		this.aiChatComponent = builder.build();
	}

	/**
	 * Fetches a map of template variables. This method can be overridden
	 * in the implementation. Default implementation returns an empty map.
	 *
	 * @return a map of template variables to be substituted in the prompt
	 */
	protected Map<String, Object> getTemplateVariables() {
		
		// Map.of() is immutable, so callers cannot add variables to this default.
		return Map.of();
	}
	
	/**
	 * Whether editing the prompt template is restricted to admin users.
	 * 
	 * <strong>Important note: setting this to {@code false} is a significant
	 * security risk. Only disable admin check if you are absolutely certain
	 * that only admin users can use this view.</strong>
	 * 
	 * @return {@code true} to allow only admin users, {@code false} for everyone
	 */
	protected boolean adminOnyPromptEdit() {
		
		// Defaults to restricting template edits to admins.
		return true;
	}
	
	/**
	 * Allows the option to further configure the AI Chat Component
	 * by, e.g., adding suggested prompts, etc. The returned builder is used
	 * to build the {@link AiChatComponent}.
	 * The default implementation does nothing and simply returns the builder passed.
	 *
	 * @param builder the builder to configure
	 * @return the builder to build the {@link AiChatComponent} with
	 */
	protected AiChatComponent.Builder addBuilderOptions(AiChatComponent.Builder builder) {
		
		return builder;
	}
	/**
	 * Returns the resource store, used as a basis for template parser.
	 *
	 * @return a {@link HasValueGetterSetter} instance containing the resource value
	 */
	protected abstract HasValueGetterSetter<String> getResourceStore();

	/**
	 * Returns the {@link AiChatComponent} associated with this view.
	 *
	 * @return the AI chat component instance
	 */
	@Override
	public AiChatComponent getChatComponent() {
		
		return aiChatComponent;
	}

    /**
     * Returns the dialog for editing the prompt template.
     * Note: dialog can be opened via AI Chat Command/Shortcut and other invokers
     * depending on implementation.
     *
     * @return the dialog
     */
	protected FormDialog<TextAreaForm, String> getTemplateEditFormDialog() {
		
		return templateEditFormDialog;
	}

	/**
	 * Creates a {@link ChatPrompt} using a template from the resource store,
	 * the template variables and the chat messages.
	 *
	 * @param systemMessage an optional system message (not used)
	 * @param chatMessages a list of chat messages
	 * @return a parsed {@link ChatPrompt}
	 */
	protected ChatPrompt createChatPrompt(Optional<String> systemMessage, List<Message> chatMessages) {
		
		// The template is read from the store on every call, so a changed stored value applies to
		// the next prompt. The systemMessage argument is ignored.
		return ChatPromptTemplateParser.parse(getResourceStore().getValue(), getTemplateVariables(), chatMessages);
	}
}
