/*
 * Builds the security context for tests that carry this annotation. Spring's test support hands
 * the annotation to Factory, which picks one of two fixed claim sets by the admin flag, wraps them
 * in an ID token and OIDC user, and stores that user as an OAuth2 login in a new context.
 */
package fi.valnotia.app;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.DefaultOidcUser;
import org.springframework.security.test.context.support.WithSecurityContext;
import org.springframework.security.test.context.support.WithSecurityContextFactory;

/**
 * Signs the test in as the sign-in stand-in's plain user "user", or its admin "admin" (listed in
 * admin.users), through registration "entra", with the claims the app reads from the ID token.
 */
@Retention(RetentionPolicy.RUNTIME)
@WithSecurityContext(factory = WithStubUser.Factory.class)
public @interface WithStubUser {

	/**
	 * Goes into the plain user's oid claim, so a test can name that user's oid without building a
	 * token.
	 */
	String OID = "11111111-1111-4111-8111-111111111111";
	String ADMIN_OID = "22222222-2222-4222-8222-222222222222";

	/**
	 * The default false gives the plain user; admin = true swaps in the whole admin claim set.
	 */
	boolean admin() default false;

	class Factory implements WithSecurityContextFactory<WithStubUser> {

		@Override
		public SecurityContext createSecurityContext(WithStubUser annotation) {
			// Map.of takes at most ten key-value pairs, which these five fit, and rejects null
			// values, so every claim needs a value.
			Map<String, Object> claims = annotation.admin()
					? Map.of("sub", "admin", "oid", ADMIN_OID, "preferred_username", "admin", "email", "admin@example.com", "given_name", "Ada")
					: Map.of("sub", "user", "oid", OID, "preferred_username", "user", "email", "user@example.com", "given_name", "Una");
			// Both users get only OIDC_USER, so the admin differs from the plain user by its
			// claims alone.
			var authorities = List.of(new SimpleGrantedAuthority("OIDC_USER"));
			// The token is valid for one hour from now (3600 s); "sub" makes that claim's value,
			// user or admin, the principal's name.
			var user = new DefaultOidcUser(authorities, new OidcIdToken("id-token", Instant.now(), Instant.now().plusSeconds(3600), claims), "sub");
			SecurityContext context = SecurityContextHolder.createEmptyContext();
			context.setAuthentication(new OAuth2AuthenticationToken(user, authorities, "entra"));
			return context;
		}
	}
}
