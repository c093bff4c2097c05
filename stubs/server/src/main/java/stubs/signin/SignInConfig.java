/*
 * Runs an OpenID Connect provider in the shape of Entra ID on Spring Authorization Server, with
 * Spring's default login form and plain passwords from data/users.json in place of Entra's hosted
 * sign-in.
 */
package stubs.signin;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcScopes;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.endpoint.OidcParameterNames;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.security.oauth2.server.authorization.OAuth2TokenType;
import org.springframework.security.oauth2.server.authorization.client.InMemoryRegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClient;
import org.springframework.security.oauth2.server.authorization.client.RegisteredClientRepository;
import org.springframework.security.oauth2.server.authorization.settings.AuthorizationServerSettings;
import org.springframework.security.oauth2.server.authorization.settings.ClientSettings;
import org.springframework.security.oauth2.server.authorization.settings.TokenSettings;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.firewall.StrictHttpFirewall;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;

/**
 * Stands in for the app's OpenID Connect sign-in provider (Entra ID): Spring Authorization Server
 * with a login form, the users of data/users.json and one registered client for the app. ID and
 * access tokens carry the claims the app reads (oid, sub, preferred_username, email, given_name).
 * Security covers only the sign-in paths; every other path of the stand-in server stays open,
 * without CSRF.
 */
@Configuration
public class SignInConfig {

	/** The paths of the sign-in provider; nothing else on the server passes through security. */
	private static final String[] SIGN_IN_PATHS = {"/oauth2/**", "/.well-known/**", "/connect/**", "/userinfo", "/login", "/logout", "/default-ui.css"};

	/** The user's own claims of the ID token, which the userinfo endpoint answers. */
	private static final Set<String> USER_INFO_CLAIMS = Set.of("sub", "oid", "tid", "preferred_username", "email", "name", "given_name", "family_name");

	@Bean
	SecurityFilterChain signInFilterChain(HttpSecurity http) throws Exception {
		http.securityMatcher(SIGN_IN_PATHS)
			.oauth2AuthorizationServer(as -> as.oidc(oidc -> oidc.userInfoEndpoint(userInfo -> userInfo.userInfoMapper(context -> {
				Map<String, Object> claims = new HashMap<>(context.getAuthorization().getToken(OidcIdToken.class).getToken().getClaims());
				claims.keySet().retainAll(USER_INFO_CLAIMS);
				return new OidcUserInfo(claims);
			}))))
			.authorizeHttpRequests(authorize -> authorize.anyRequest().authenticated())
			.formLogin(Customizer.withDefaults())
			.oauth2ResourceServer(resourceServer -> resourceServer.jwt(Customizer.withDefaults()))
			.exceptionHandling(exceptions -> exceptions.defaultAuthenticationEntryPointFor(new LoginUrlAuthenticationEntryPoint("/login"),
				PathPatternRequestMatcher.withDefaults().matcher("/oauth2/authorize")));
		return http.build();
	}

	/** Lets the open paths (e.g. model ids with encoded slashes) through the firewall. */
	@Bean
	WebSecurityCustomizer openPathsFirewall() {
		StrictHttpFirewall firewall = new StrictHttpFirewall();
		firewall.setAllowUrlEncodedSlash(true);
		firewall.setAllowUrlEncodedPercent(true);
		firewall.setAllowUrlEncodedPeriod(true);
		firewall.setAllowSemicolon(true);
		firewall.setAllowUrlEncodedDoubleSlash(true);
		return web -> web.httpFirewall(firewall);
	}

	@Bean
	UserDetailsService userDetailsService(StubUsers users) {
		return username -> users.byUsername(username)
			.map(u -> org.springframework.security.core.userdetails.User.withUsername(u.username()).password("{noop}" + u.password()).roles("USER").build())
			.orElseThrow(() -> new UsernameNotFoundException(username));
	}

	@Bean
	RegisteredClientRepository registeredClientRepository(@Value("${stubs.signin.client-id:app}") String clientId,
			@Value("${stubs.signin.client-secret:app-secret}") String clientSecret,
			@Value("${stubs.signin.registration-id:entra}") String registrationId,
			@Value("${stubs.signin.app-url:http://localhost:8080}") String appUrl) {
		// Refresh tokens come from the REFRESH_TOKEN grant here whether or not offline_access is
		// asked for, while Entra issues them only when that scope is requested. They also last 8
		// hours here against Entra's default of 90 days, and access tokens last a fixed hour where
		// Entra picks a lifetime between 60 and 90 minutes.
		RegisteredClient client = RegisteredClient.withId(UUID.randomUUID().toString())
			.clientId(clientId)
			.clientSecret("{noop}" + clientSecret)
			.clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
			.clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_POST)
			.authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
			.authorizationGrantType(AuthorizationGrantType.REFRESH_TOKEN)
			.redirectUri(appUrl + "/login/oauth2/code/" + registrationId)
			.postLogoutRedirectUri(appUrl)
			.postLogoutRedirectUri(appUrl + "/")
			.postLogoutRedirectUri(appUrl + "/login")
			.scope(OidcScopes.OPENID)
			.scope(OidcScopes.PROFILE)
			.scope(OidcScopes.EMAIL)
			.scope("offline_access")
			// The delegated Microsoft Graph permissions the Teams screens use.
			.scope("User.Read")
			.scope("Calendars.Read")
			.scope("OnlineMeetings.Read")
			.scope("OnlineMeetingTranscript.Read.All")
			// PKCE is verified when the app sends it, not required.
			.clientSettings(ClientSettings.builder().requireAuthorizationConsent(false).requireProofKey(false).build())
			// The app treats an access token with less than 5 minutes left as expired.
			.tokenSettings(TokenSettings.builder().accessTokenTimeToLive(Duration.ofHours(1)).refreshTokenTimeToLive(Duration.ofHours(8)).build())
			.build();
		return new InMemoryRegisteredClientRepository(client);
	}

	/** ID and access tokens of a signed-in user carry the user's directory claims. */
	@Bean
	OAuth2TokenCustomizer<JwtEncodingContext> userClaims(StubUsers users) {
		return context -> {
			boolean idToken = OidcParameterNames.ID_TOKEN.equals(context.getTokenType().getValue());
			if (!idToken && !OAuth2TokenType.ACCESS_TOKEN.equals(context.getTokenType())) {
				return;
			}
			users.byUsername(context.getPrincipal().getName()).ifPresent(u -> context.getClaims().claims(claims -> {
				claims.put("oid", u.oid());
				// Every token carries this fixed tid, where Entra puts the tenant's GUID.
				claims.put("tid", "stub-tenant");
				claims.put("preferred_username", u.email());
				claims.put("email", u.email());
				claims.put("name", u.name());
				claims.put("given_name", u.givenName());
				claims.put("family_name", u.familyName());
				if (!idToken) {
					claims.put("scp", String.join(" ", context.getAuthorizedScopes()));
				}
			}));
		};
	}

	@Bean
	AuthorizationServerSettings authorizationServerSettings(@Value("${stubs.signin.issuer:http://localhost:${server.port:8089}}") String issuer) {
		return AuthorizationServerSettings.builder().issuer(issuer).build();
	}

	@Bean
	JWKSource<SecurityContext> jwkSource() throws NoSuchAlgorithmException {
		// A new key pair is made at each start, so tokens issued before a restart fail
		// verification afterwards. Entra signs with published keys that stay in use across many
		// sign-ins until it rotates them.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		var keyPair = generator.generateKeyPair();
		RSAKey key = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic())
			.privateKey((RSAPrivateKey) keyPair.getPrivate())
			.keyID(UUID.randomUUID().toString())
			.build();
		return new ImmutableJWKSet<>(new JWKSet(key));
	}

	@Bean
	JwtDecoder jwtDecoder(JWKSource<SecurityContext> jwkSource) {
		return NimbusJwtDecoder.withJwkSource(jwkSource).build();
	}

	@Bean
	JwtEncoder jwtEncoder(JWKSource<SecurityContext> jwkSource) {
		return new NimbusJwtEncoder(jwkSource);
	}
}
