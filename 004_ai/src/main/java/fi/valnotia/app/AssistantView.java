/*
 * A view at "assistant" for any signed-in user. It builds an assistant chat component from one
 * class-wide assistant definition and exposes that component through getChatComponent.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.assistant.AssistantApi;
import fi.valnotia.ai.spring.assistant.AssistantPrompt;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.spring.provider.openai.response.assistants.OTool;
import fi.valnotia.ai.vaadin.cs.component.AiAssistantComponent;
import fi.valnotia.ai.vaadin.cs.util.AiAssistantComponentFactory;
import fi.valnotia.ai.vaadin.cs.view.ChatHistoryAwareView;

import jakarta.annotation.security.PermitAll;

/**
 * A chat over the user's uploaded files through an OpenAI assistant (file search and code
 * interpreter).
 */
@Route(value = "assistant", layout = MainLayout.class)
@PermitAll
public class AssistantView extends ChatHistoryAwareView {

	private static final long serialVersionUID = 1L;

	/**
	 * Built once per class and shared by all view instances: model "gpt-4o" on provider "openai",
	 * with the file_search and code_interpreter tools.
	 */
	private static final AssistantPrompt ASSISTANT = AssistantPrompt.builder(new Model<AssistantApi>("gpt-4o", "openai"))
			.setName("File assistant")
			.setInstructions("Answer the user's questions about the uploaded files. Quote the files where you can.")
			.addTool(new OTool("file_search"))
			.addTool(new OTool("code_interpreter"))
			.build();

	private final AiAssistantComponent assistantComponent;

	public AssistantView(AiAssistantComponentFactory factory) {
		// Each view instance gets its own component from the factory, keyed by this view class,
		// with GPT_4_O_MINI on "openai" as the second model.
		this.assistantComponent = factory.builder(getClass(), ASSISTANT, OpenAi.GPT_4_O_MINI.withProvider("openai")).build();
	}

	/**
	 * Always returns the instance built in the constructor.
	 */
	@Override
	public AiAssistantComponent getChatComponent() {
		return assistantComponent;
	}
}
