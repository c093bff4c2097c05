package fi.valnotia.app;

import com.vaadin.flow.spring.security.VaadinSecurityConfigurer;

import fi.valnotia.ai.vaadin.cs.AccessDeniedRedirectFilter;
import fi.valnotia.ai.vaadin.cs.AdminOnlyAuthorizationManager;

import jakarta.servlet.DispatcherType;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.ExceptionTranslationFilter;

/**
 * Sign-in through OpenID Connect (registration "entra"), the admin area for admins only, and the
 * HTTP API under the same sign-in.
 */
@Configuration
public class SecurityConfig {

	@Bean
	SecurityFilterChain securityFilterChain(HttpSecurity http, AdminOnlyAuthorizationManager adminOnly) throws Exception {
		http.authorizeHttpRequests(auth -> auth
				.requestMatchers("/admin", "/admin/**", "/llm-monitor", "/llm-monitor/**").access(adminOnly)
				// The HTTP API: outside the views, so Vaadin's rules would deny it.
				.requestMatchers("/api/**", "/llm-mock-skill-configuration/**").authenticated()
				// The icons are static files, not views; the error dispatch keeps the status a handler set.
				.requestMatchers("/line-awesome/**").permitAll()
				.dispatcherTypeMatchers(DispatcherType.ERROR).permitAll());
		http.addFilterAfter(new AccessDeniedRedirectFilter(), ExceptionTranslationFilter.class);
		http.csrf(csrf -> csrf.ignoringRequestMatchers("/api/**", "/llm-mock-skill-configuration/**"));
		http.with(VaadinSecurityConfigurer.vaadin(), vaadin -> vaadin.oauth2LoginPage("/oauth2/authorization/entra", "{baseUrl}/login"));
		return http.build();
	}
}
