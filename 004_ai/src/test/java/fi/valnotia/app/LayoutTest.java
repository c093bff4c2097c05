/*
 * Checks the main layout for a plain user and for the admin by reading the drawer's items, the
 * version, the heading and the page title. It also checks that a tool's documentation parameter
 * appears in the help dialog. TOOLS holds the drawer labels both roles must see; the admin test
 * adds the Admin and LLM monitor entries that the plain test requires to be absent. The
 * descendants helper walks the component tree itself, so it also reaches components that are not
 * visible.
 */
package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.sidenav.SideNavItem;

import fi.valnotia.ai.spring.chat.VersionInfoConfigurator;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.component.LanguageSelect;
import fi.valnotia.ai.vaadin.cs.view.TaskChainView;

import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The root route opens inside MainLayout with the drawer, the title and the help icon, for a
 * plain user and for an admin; titles and labels are translated.
 */
class LayoutTest extends ViewTestBase {

	/**
	 * Compared with containsAll, so the drawer's order and any extra entries don't affect the
	 * check.
	 */
	private static final List<String> TOOLS = List.of("Chat", "Chat history", "Template chat", "Forms", "Image helper",
			"Image wizard", "Image generation", "Meeting notes", "Teams AI memo", "File assistant",
			"Business case calculator", "Task chain");

	@Autowired
	ToolConfigurationService toolConfigurationService;

	@Test
	void rootOpensInsideTheLayoutWithTheUsersDrawer() {
		navigate("", ChatView.class);

		// The parent of the view's element is the router layout; containsInstanceOf checks that
		// the Optional holds a MainLayout.
		assertThat(getCurrentView().getElement().getParent().getComponent()).containsInstanceOf(MainLayout.class);
		assertThat(navLabels()).containsAll(TOOLS).contains("Profile").doesNotContain("Admin", "LLM monitor");
		// Paths are checked as well as labels: the plain user has the profile route and no admin
		// route.
		assertThat($(SideNavItem.class).all()).extracting(SideNavItem::getPath).contains("profile").doesNotContain("admin");
		// English and the app's Finnish are provided, so the drawer offers the choice.
		assertThat(descendants(UI.getCurrent(), LanguageSelect.class)).singleElement().matches(LanguageSelect::isVisible);
		// The version must not be blank first; otherwise the Span check below could pass on any
		// empty span.
		assertThat(VersionInfoConfigurator.getAppVersion()).isNotBlank();
		assertThat($(Span.class).all()).extracting(Span::getText).contains(VersionInfoConfigurator.getAppVersion());
		assertThat($(H2.class).all()).extracting(H2::getText).contains("Chat");
		// The browser title set through the UI internals is checked as well as the H2 heading.
		assertThat(UI.getCurrent().getInternals().getTitle()).isEqualTo("Chat");
		// The new-chat menu item is identified by its aria-label rather than by its text.
		assertThat(descendants(UI.getCurrent(), MenuItem.class)).extracting(item -> item.getElement().getAttribute("aria-label")).contains("New chat");

		// The title must follow the route and not keep the first view's title.
		navigate("task-chain", TaskChainView.class);
		assertThat(UI.getCurrent().getInternals().getTitle()).isEqualTo("Task chain");
	}

	@Test
	@WithStubUser(admin = true)
	void anAdminAlsoGetsTheAdminAreaAndTheMonitor() {
		navigate("", ChatView.class);

		assertThat(navLabels()).containsAll(TOOLS).contains("Profile", "Admin", "LLM monitor");
		assertThat($(SideNavItem.class).all()).extracting(SideNavItem::getPath).contains("admin", "llm-monitor");
	}

	@Test
	void theHelpIconOpensTheToolsDocumentation() {
		String documentation = "How to chat " + UUID.randomUUID();
		// A random documentation text is set on the history tool's parameters and removed in
		// finally, so other tests see the tool without it.
		toolConfigurationService.setParameter("ChatHistoryView", "documentation", documentation);
		try {
			navigate(ChatHistoryView.class);

			// single() requires the help icon to be the only Div with the text-primary class in
			// the view.
			Div help = $(Div.class).withClassName("text-primary").single();
			test(help).click();

			Dialog dialog = $(Dialog.class).all().stream().filter(Dialog::isOpened).findFirst().orElseThrow();
			assertThat(text(dialog)).contains(documentation);
		} finally {
			toolConfigurationService.removeParameter("ChatHistoryView", "documentation");
		}
	}

	/** Components of the type under the root, hidden ones included. */
	static <T> List<T> descendants(Component root, Class<T> type) {
		// The recursion collects every component as Component and filters by type only at the end,
		// so matches under parents of another type are found; the root itself is included.
		return Stream.concat(Stream.of(root), root.getChildren().flatMap(c -> descendants(c, Component.class).stream()))
				.filter(type::isInstance).map(type::cast).toList();
	}

	/**
	 * Drawer labels in the order the SideNavItems are found.
	 */
	private List<String> navLabels() {
		return $(SideNavItem.class).all().stream().map(SideNavItem::getLabel).toList();
	}
}
