/*
 * Builds the drawer as a single nav section. createNavSections adds each tool view in a fixed
 * order through a helper that looks up the view's title and lets the builder leave out views the
 * user may not open. The LLM monitor is offered only to admin users. The form entry is the one
 * exception, because it links to a fixed route path rather than a class.
 */
package fi.valnotia.app;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.i18n.I18NProvider;

import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.ai.vaadin.cs.util.SideNavBuilder;
import fi.valnotia.ai.vaadin.cs.view.BaseLayout;
import fi.valnotia.ai.vaadin.cs.view.LlmMonitorView;
import fi.valnotia.ai.vaadin.cs.view.TaskChainView;

import jakarta.annotation.security.PermitAll;

import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * The app's layout: the drawer lists the tools the signed-in user may open.
 */
@PermitAll
public class MainLayout extends BaseLayout {

	public MainLayout(ToolConfigurationService toolConfigurationService, UserProfileService userProfileService, I18NProvider i18nProvider) {
		super(toolConfigurationService, userProfileService, i18nProvider);
	}

	@Override
	public List<SideNav> createNavSections() {
		SideNavBuilder tools = new SideNavBuilder();
		add(tools, ChatView.class, LineAwesomeIcon.COMMENTS);
		add(tools, ChatHistoryView.class, LineAwesomeIcon.HISTORY_SOLID);
		add(tools, ChatTemplateView.class, LineAwesomeIcon.FILE_ALT);
		// The form view shows the form its route names: the app's meeting invitation.
		tools.addNavItemIfAllowed(new SideNavItem(getTranslation("viewTitle.FormView"), "form/meeting_invitation", LineAwesomeIcon.WPFORMS.create()), FormView.class);
		add(tools, ImageHelperView.class, LineAwesomeIcon.IMAGE);
		add(tools, ImageWizardView.class, LineAwesomeIcon.MAGIC_SOLID);
		add(tools, ImageGenerationView.class, LineAwesomeIcon.PAINT_BRUSH_SOLID);
		add(tools, MeetingNotesView.class, LineAwesomeIcon.CLIPBOARD);
		add(tools, TeamsAiMemoView.class, LineAwesomeIcon.USERS_SOLID);
		add(tools, AssistantView.class, LineAwesomeIcon.ROBOT_SOLID);
		add(tools, BusinessCaseView.class, LineAwesomeIcon.CALCULATOR_SOLID);
		add(tools, TaskChainView.class, LineAwesomeIcon.PROJECT_DIAGRAM_SOLID);
		// On top of the builder's own access check, the monitor item is not offered at all unless
		// AuthUtils reports an admin.
		if (AuthUtils.isAdminUser()) {
			add(tools, LlmMonitorView.class, LineAwesomeIcon.CHART_LINE_SOLID);
		}
		return List.of(tools.build());
	}

	private void add(SideNavBuilder nav, Class<? extends Component> view, LineAwesomeIcon icon) {
		// The title key comes from the simple class name, so ChatView gives viewTitle.ChatView,
		// and renaming a view class changes the key its translations need.
		nav.addNavItemIfAllowed(getTranslation("viewTitle." + view.getSimpleName()), view, icon.create());
	}
}
