package fi.valnotia.ai.vaadin.cs;

import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.server.ErrorHandler;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionInitListener;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;

import fi.valnotia.ai.vaadin.cs.view.AdminView;
import fi.valnotia.ai.vaadin.cs.view.LlmMonitorView;
import fi.valnotia.ai.vaadin.cs.view.ProfileView;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclass of this class configures common parts for Vaadin CS applications, mainly routes and error handler(s).
 */
public abstract class AbstractAppConfigurator implements VaadinServiceInitListener {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(AbstractAppConfigurator.class);

    /**
     * Optional bean. When none exists, no theme listener is registered.
     */
    @Autowired(required = false)
    private ThemeVariantUpdater themeVariantUpdater;

    /**
     * Configuring application "layout", root element under which all views are rendered.
     *
     * @return Vaadin layout class
     */
    protected abstract Class<? extends RouterLayout> getLayout();

    /**
     * Optional hook for adding a custom Vaadin ErrorHandler.
     *
     * @return a custom error handler or null signalling no custom error handling desired.
     */
    protected ErrorHandler getErrorHandler() {
        return null;
    }

    @Override
    public void serviceInit(final ServiceInitEvent event) {
        LOG.debug("Setting up evolver-ai-vaadin-cs routes");
        // All three routes are registered application-wide with the subclass layout as their
        // parent, so these views render inside the same layout as the app's own views.
        RouteConfiguration.forApplicationScope().setRoute("profile", ProfileView.class, List.of(getLayout()));
        RouteConfiguration.forApplicationScope().setRoute("admin", AdminView.class, List.of(getLayout()));
        RouteConfiguration.forApplicationScope().setRoute("llm-monitor", LlmMonitorView.class, List.of(getLayout()));

        // The intersection cast makes the lambda Serializable, which Vaadin needs to serialize the
        // service's session listeners.
        event.getSource().addSessionInitListener((SessionInitListener & Serializable) initEvent -> {
            // Called again for every new session. A null result leaves that session with its
            // default error handler.
            ErrorHandler errorHandler = getErrorHandler();
            if (errorHandler != null) {
                LOG.debug("Attaching custom error handler");
                VaadinSession.getCurrent().setErrorHandler(errorHandler);
            }
        });

        if (themeVariantUpdater != null) {
            LOG.debug("Registering theme variant updater");
            // Each new UI gets its own after-navigation listener, but all UIs share this one
            // updater instance.
            event.getSource().addUIInitListener((UIInitListener & Serializable) uiEvent ->
                    uiEvent.getUI().addAfterNavigationListener(themeVariantUpdater));
        }
    }
}
