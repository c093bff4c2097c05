/*
 * Replaces Vaadin's route-not-found error handling so that navigation to an unknown route is
 * forwarded to a configured target.
 */
package fi.valnotia.ai.vaadin.cs;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.ErrorParameter;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.RouteNotFoundError;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Forward to the configured not-found endpoint (default {@code /}) instead of showing default Vaadin not found page.
 */
@Component
public class RedirectingNotFoundTarget extends RouteNotFoundError {

    private final String notFoundPage;

    /**
     * The target comes from the vaadin.not-found-endpoint property and falls back to "/" when the
     * property is unset.
     */
    public RedirectingNotFoundTarget(@Value("${vaadin.not-found-endpoint:/}") String notFoundPage) {
        this.notFoundPage = notFoundPage;
    }

    @Override
    public int setErrorParameter(BeforeEnterEvent event, ErrorParameter<NotFoundException> parameter) {
        event.forwardTo(notFoundPage);
        // The returned value is used as the HTTP status code, 302 here, for the not-found
        // navigation.
        return HttpServletResponse.SC_FOUND;
    }
}
