/*
 * Route "teams-memo" in the main layout. The base view does the work with the view service and the
 * Pandoc memo document service. The only choice made here is the transcript model, GPT-4o at
 * provider "openai", which is built anew on each call.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.chat.ChatApi;
import fi.valnotia.ai.spring.model.Model;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.vaadin.cs.teams.TeamsAiMemoBaseView;
import fi.valnotia.ai.vaadin.cs.teams.service.PandocMemoDocumentService;
import fi.valnotia.ai.vaadin.cs.teams.service.TeamsAiMemoViewService;

import jakarta.annotation.security.PermitAll;

/**
 * Memos of the signed-in user's Teams meetings that have transcripts.
 */
@Route(value = "teams-memo", layout = MainLayout.class)
@PermitAll
public class TeamsAiMemoView extends TeamsAiMemoBaseView {

	private static final long serialVersionUID = 1L;

	public TeamsAiMemoView(TeamsAiMemoViewService viewService, PandocMemoDocumentService documentService) {
		super(viewService, documentService);
	}

	@Override
	protected Model<ChatApi> getTranscriptModel() {
		return OpenAi.GPT_4_O.withProvider("openai");
	}
}
