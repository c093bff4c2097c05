/*
 * Configures the Vaadin service at startup. It names MainLayout as the layout for the superclass's
 * routes, then registers the task-chain view at "task-chain" under that layout, and adds a
 * listener so each new UI gets its locale.
 */
package fi.valnotia.app;

import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.server.ServiceInitEvent;

import fi.valnotia.ai.vaadin.cs.AbstractAppConfigurator;
import fi.valnotia.ai.vaadin.cs.translations.SessionLocaleConfigurator;
import fi.valnotia.ai.vaadin.cs.view.TaskChainView;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Routes the library's views under {@link MainLayout}, with the task-chain view, and sets each UI's locale.
 */
@Component
public class AppConfigurator extends AbstractAppConfigurator {

	private final SessionLocaleConfigurator sessionLocaleConfigurator;

	public AppConfigurator(SessionLocaleConfigurator sessionLocaleConfigurator) {
		this.sessionLocaleConfigurator = sessionLocaleConfigurator;
	}

	/**
	 * Supplies the layout that the superclass and the task-chain route both use.
	 */
	@Override
	protected Class<? extends RouterLayout> getLayout() {
		return MainLayout.class;
	}

	@Override
	public void serviceInit(ServiceInitEvent event) {
		// Runs the superclass setup first, then registers the extra route.
		super.serviceInit(event);
		// Application scope makes the route known to every session, wrapped in the same layout as
		// the other views.
		RouteConfiguration.forApplicationScope().setRoute("task-chain", TaskChainView.class, List.of(getLayout()));
		// The configurator runs for each UI as it is created.
		event.getSource().addUIInitListener(sessionLocaleConfigurator);
	}
}
