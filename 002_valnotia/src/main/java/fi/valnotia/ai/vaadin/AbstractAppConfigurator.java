package fi.valnotia.ai.vaadin;

import com.vaadin.flow.router.RouteConfiguration;
import com.vaadin.flow.router.RouterLayout;
import com.vaadin.flow.server.ErrorHandler;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinSession;

import fi.valnotia.ai.vaadin.view.AdminView;
import fi.valnotia.ai.vaadin.view.ProfileView;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract configurator that attaches profile and admin views to the layout given by getLayout()
 * At the moment we do not support changing these in the descendants, 
 * as it would complicate the configuration of the views 
 */
public abstract class AbstractAppConfigurator implements VaadinServiceInitListener {

    private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(AbstractAppConfigurator.class);

    /**
     * This layout becomes the parent of both the profile and admin routes.
     */
    protected abstract Class<? extends RouterLayout> getLayout();

    protected ErrorHandler getErrorHandler() {
    	return null;
    }
    
    @Override
	public void serviceInit(ServiceInitEvent event) {
        // Routes are added per session, so each new session gets the profile and admin routes. The
        // intersection cast makes the lambda serializable so it can be stored with the service.
        event.getSource().addSessionInitListener((SessionInitListener & Serializable) initEvent -> {
        	LOG.debug("Setting up evolver-ai-vaadin routes");
        	// Register profile view extensions
        	RouteConfiguration.forSessionScope().setRoute("profile", ProfileView.class, List.of(getLayout()));
        	// Register admin view extension
        	RouteConfiguration.forSessionScope().setRoute("admin", AdminView.class, List.of(getLayout()));
        	
        	// This is asked once per session. The default null leaves the session's error handler
        	// unchanged.
        	ErrorHandler errorHandler = getErrorHandler();
        	if (errorHandler != null) {
        		LOG.debug("Attaching custom error handler");
                VaadinSession.getCurrent().setErrorHandler(errorHandler);
        	}
        });
    }

}
