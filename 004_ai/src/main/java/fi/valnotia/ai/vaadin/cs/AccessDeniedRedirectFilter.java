package fi.valnotia.ai.vaadin.cs;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter that catches AccessDeniedExceptions and redirects to given URL.
 */
public class AccessDeniedRedirectFilter extends OncePerRequestFilter {

    private final String redirectTo;

    /**
     * redirectTo is matched exactly against the request URI, so it should be a path such as "/".
     */
    public AccessDeniedRedirectFilter(final String redirectTo) {
        this.redirectTo = redirectTo;
    }

    public AccessDeniedRedirectFilter() {
        this("/");
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, final FilterChain filterChain) throws ServletException, IOException {
        try {
            filterChain.doFilter(request, response);
        } catch (final AccessDeniedException e) {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();

            // Only redirect if the user was authenticated but lacked proper role
            // (if not authenticated, let standard Spring Security handling occur)
            if (auth == null || !auth.isAuthenticated() || auth instanceof AnonymousAuthenticationToken
                    || request.getRequestURI().equals(redirectTo)) {
                throw e;  // Let standard handling take over
            }

            // Reached only for authenticated users who lack a role. If the request already targets
            // redirectTo, the exception is rethrown instead, which prevents an endless redirect
            // loop.
            response.sendRedirect(redirectTo);
        }
    }
}
