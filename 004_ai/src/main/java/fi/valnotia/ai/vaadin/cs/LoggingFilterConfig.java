package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.basics.spring.http.HttpLoggerFilter;
import fi.valnotia.basics.spring.http.HttpLoggerFilterProperties;
import fi.valnotia.basics.spring.log.MessageLogService;
import fi.valnotia.utils.ContextUtils;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Swaps the stock HttpLoggerFilter for a subclass that can turn off logging per request.
 */
@Configuration
public class LoggingFilterConfig {

    /**
     * Disable the registration of the existing HttpLoggerFilter.
     */
    @Bean
    public FilterRegistrationBean<?> disableExistingFilter(HttpLoggerFilter existing) {
        // Spring Boot registers Filter beans automatically. A disabled registration stops the
        // stock filter from running, but the bean still exists.
        FilterRegistrationBean<?> filterRegistrationBean = new FilterRegistrationBean<>(existing);
        filterRegistrationBean.setEnabled(false);
        return filterRegistrationBean;
    }

    /**
     * Add a Filter that extends HttpLoggerFilter and checks if the request targets Vaadin resources or has a referer.
     * If it does, the log of that particular request is not written; the model calls it makes are logged as usual.
     */
    @Bean
    public FilterRegistrationBean<?> vaadinIgnoreFilter(MessageLogService messageLogService, HttpLoggerFilterProperties properties) {
        // No URL patterns are set, so the filter applies to every request.
        return new FilterRegistrationBean(new VaadiIgnoreLoggingFilter(messageLogService, properties));
    }

    static class VaadiIgnoreLoggingFilter extends HttpLoggerFilter {

        public VaadiIgnoreLoggingFilter(MessageLogService messageLogService, HttpLoggerFilterProperties properties) {
            super(messageLogService, properties);
        }

        @Override
        protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
            // A Vaadin request skips the superclass's logging instead of setting LogPolicy.NONE:
            // the policy of the context is read by the outgoing model calls the request makes (and
            // by the tasks it hands its context to), which are logged. It still gets a context of
            // its own, which is closed after the whole chain returns.
            if (isVaadinRequest(request)) {
                try (ContextUtils.ContextCloser c = ContextUtils.ensureContext()) {
                    filterChain.doFilter(request, response);
                }
            } else {
                super.doFilterInternal(request, response, filterChain);
            }
        }

        private static boolean isVaadinRequest(HttpServletRequest request) {
            String path = request.getRequestURI();
            // Any request carrying a Referer header is left unlogged, even outside /VAADIN. A null
            // URI counts as not Vaadin.
            return (path != null && path.startsWith("/VAADIN"))
                    || request.getHeader("referer") != null;
        }
    }
}
