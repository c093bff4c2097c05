/*
 * Static helpers that read the current Spring Security authentication to report user identity,
 * roles and admin status. A UsernamePasswordAuthenticationToken marks a basic-auth user, whose
 * login name serves as both given name and username. Other users are read from OAuth2 principal
 * attributes, giving Optional.empty when no such principal exists. Admin checks compare identity
 * values against two static sets. The setters fill each set only while it is still empty.
 */
package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.Component;

import fi.valnotia.utils.ContextUtils;

import jakarta.annotation.security.RolesAllowed;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;

public class AuthUtils
{

	/**
	 * Evaluates to "AuthUtils:USER_ROLES", the ContextUtils key under which the role list is
	 * cached.
	 */
	private static final String CONTEXT_USER_ROLES = "%s:USER_ROLES".formatted(AuthUtils.class.getSimpleName());
	
	private static Set<String> adminUsers = new HashSet<>();
	private static Set<String> domains = new HashSet<>();

	private AuthUtils()
	{
	}

	public static Optional<String> getGivenName()
	{
		if(isBasicAuthUser())
		{
			return Optional.of(getBasicAuthUsername());
		}
		return getAttribute("given_name");
	}

	public static Optional<String> getUsername()
	{
		if(isBasicAuthUser())
		{
			return Optional.of(getBasicAuthUsername());
		}
		
		// Falls back to unique_name when preferred_username is absent; basic-auth users skip both.
		return getAttribute("preferred_username").or(() -> getAttribute("unique_name"));
	}

	public static Optional<String> getEmail()
	{
		// Returns the first present value among email, verified_primary_email and
		// verified_secondary_email.
		return getAttribute("email").or(() -> getAttribute("verified_primary_email").or(() -> getAttribute("verified_secondary_email")));
	}
	
	public static Optional<String> getSub()
	{
		return getAttribute("sub");
	}
	
	public static Optional<String> getOid()
	{
		return getAttribute("oid");
	}

	private static Optional<String> getAttribute(String attribute)
	{
		OAuth2AuthenticatedPrincipal principal = getPrincipal();
		return principal != null ? Optional.ofNullable(principal.getAttribute(attribute)) : Optional.empty();
	}

	public static boolean isAdminUser()
	{
		return getOid().map(adminUsers::contains).orElse(false) ||
			getSub().map(adminUsers::contains).orElse(false) ||
			getEmail().map(String::toLowerCase)
				.map(e -> domains.contains(e.substring(e.indexOf('@') + 1)) || adminUsers.contains(e))
				.orElse(false);
	}

	public static void setAdminUsers(final List<String> adminUserList)
	{
		// Ignored for a null or empty list, or once admins are set, so only the first non-empty
		// list takes effect.
		if(adminUserList != null && !adminUserList.isEmpty() && adminUsers.isEmpty())
		{
			adminUsers = new HashSet<>(adminUserList);
		}
	}

	public static void setAdminDomains(final List<String> domainsList)
	{
		if(domainsList != null && !domainsList.isEmpty() && domains.isEmpty())
		{
			domains = new HashSet<>(domainsList);
		}
	}

	public static List<?> getUserRoles()
	{
		// The roles are computed only when ContextUtils holds no list under the key, and the
		// stored list is reused after that. With no authentication the list is empty.
		return ContextUtils.computeIfAbsent(CONTEXT_USER_ROLES, List.class, () ->
			Optional.ofNullable(SecurityContextHolder.getContext().getAuthentication())
				.map(authentication -> authentication.getAuthorities().stream()
					.map(GrantedAuthority::getAuthority)
					.collect(Collectors.toList()))
				.orElse(List.of()));
	}

	public static boolean isViewAllowed(final Class<? extends Component> viewClass)
	{
		RolesAllowed rolesAllowed = viewClass.getAnnotation(RolesAllowed.class);
		// A view without @RolesAllowed is open to everyone. An annotation with an empty role list
		// matches nobody.
		return rolesAllowed == null || isUserInRole(Arrays.asList(rolesAllowed.value()));
	}

	public static boolean isUserInRole(final Collection<String> allowedRoles)
	{
		// A null collection means no restriction, so it returns true without reading roles.
		return allowedRoles == null || getUserRoles().stream().anyMatch(allowedRoles::contains);
	}
	
	private static String getBasicAuthUsername()
	{
		return ((UsernamePasswordAuthenticationToken) SecurityContextHolder.getContext().getAuthentication()).getName();
	}
	
	private static boolean isBasicAuthUser()
	{
		return SecurityContextHolder.getContext().getAuthentication() != null &&
			SecurityContextHolder.getContext().getAuthentication() instanceof UsernamePasswordAuthenticationToken;
	}

	private static OAuth2AuthenticatedPrincipal getPrincipal()
	{
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if(auth != null && auth.getPrincipal() instanceof OAuth2AuthenticatedPrincipal)
		{
			return (OAuth2AuthenticatedPrincipal)auth.getPrincipal();
		}
		return null;
	}
}
