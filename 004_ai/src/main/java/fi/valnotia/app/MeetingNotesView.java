/*
 * Meeting memos at route "meeting-notes", also a tool redirect target that is described to the
 * model by the transcript file types it accepts. The base view does the work; this class only
 * supplies the models the user can choose from, GPT-4o and Claude 3.5 Sonnet, with their labels.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Anthropic;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.tool.ToolRedirectTarget;
import fi.valnotia.ai.vaadin.cs.view.MeetingNotesBaseView;
import fi.valnotia.ai.vaadin.cs.view.MeetingNotesComponentFactory;

import jakarta.annotation.security.PermitAll;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A meeting transcript file plus details becomes a memo.
 */
@Route(value = "meeting-notes", layout = MainLayout.class)
@PermitAll
@ToolRedirectTarget(nameTranslationKey = "viewTitle.MeetingNotesView", aiDescription = "Writes a memo of a meeting from its transcript file (.docx, .doc, .txt or .md).")
public class MeetingNotesView extends MeetingNotesBaseView {

	private static final long serialVersionUID = 1L;

	/**
	 * Static: the base constructor asks for the models before this class's fields are set.
	 */
	private static final Map<Model<ChatApi>, String> MODELS = new LinkedHashMap<>();
	static {
		MODELS.put(OpenAi.GPT_4_O.withProvider("openai"), "GPT-4o");
		MODELS.put(Anthropic.CLAUDE_3_5_SONNET.withProvider("anthropic"), "Claude 3.5 Sonnet");
	}

	public MeetingNotesView(MeetingNotesComponentFactory factory) {
		super(factory);
	}

	@Override
	public Map<Model<ChatApi>, String> getModelsWithDisplayNames() {
		// Returns the same map instance on every call, and its insertion order puts GPT-4o first.
		return MODELS;
	}
}
