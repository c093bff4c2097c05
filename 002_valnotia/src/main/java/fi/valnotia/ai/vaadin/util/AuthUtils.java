/*
 * Reads attributes of the OAuth2 principal held in the Spring Security context and decides admin
 * rights from the user's email. Admin emails and admin domains are kept in static sets that the
 * whole JVM shares. Each set can be filled only once, by its first non-empty setter call.
 */
package fi.valnotia.ai.vaadin.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;

public class AuthUtils {

	/**
	 * Replaced only while empty, so later calls to setAdminUsers do nothing.
	 */
	private static Set<String> adminUsers = new HashSet<>();
	private static Set<String> domains = new HashSet<>();

	private AuthUtils() {
		
	}

	public static String getUsername() {
		return getAttribute("given_name");
	}

	public static String getEmail() {
		return getAttribute("email");
	}

	private static String getAttribute(final String attribute) {
		final OAuth2AuthenticatedPrincipal principal = getPrincipal();
		return principal != null ? principal.getAttribute(attribute) : null;
	}

	public static boolean isAdminUser() {
		String email = getEmail();
		return email != null && (domains.contains(email.substring(email.indexOf('@') + 1)) || adminUsers.contains(email));

	}
	
	public static void setAdminUsers(List<String> adminUserList) {
		if (adminUserList != null && !adminUserList.isEmpty() && adminUsers.isEmpty()) {
			adminUsers = new HashSet<>(adminUserList);
		}
	}

	public static void setAdminDomains(List<String> domainsList) {
		if (domainsList != null && !domainsList.isEmpty() && domains.isEmpty()) {
			domains = new HashSet<>(domainsList);
		}
	}

	private static OAuth2AuthenticatedPrincipal getPrincipal() {
		Object principal = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
		// Any other principal type yields null, so every attribute is null and isAdminUser returns
		// false.
		if (!(principal instanceof OAuth2AuthenticatedPrincipal)) {
			return null;
		}

		return (OAuth2AuthenticatedPrincipal)principal;
	}
}
