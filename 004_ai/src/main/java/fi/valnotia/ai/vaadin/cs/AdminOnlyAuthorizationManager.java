/*
 * Grants or denies each request by calling AuthUtils.isAdminUser(), which draws on the
 * process-wide admin user and domain lists that AdminConfiguration's setters push into AuthUtils.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.cs.util.AuthUtils;

import java.util.function.Supplier;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.access.intercept.RequestAuthorizationContext;
import org.springframework.stereotype.Component;

/**
 * AuthorizationManager that grants access only to admin users.
 */
@Component
public class AdminOnlyAuthorizationManager implements AuthorizationManager<RequestAuthorizationContext> {

    @Override
    public AuthorizationDecision authorize(final Supplier<? extends Authentication> authentication,
                                          final RequestAuthorizationContext object) {
        // Both the supplied authentication and the request context go unused, so the decision
        // comes only from AuthUtils.
        return new AuthorizationDecision(AuthUtils.isAdminUser());
    }
}
