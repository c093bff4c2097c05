package stubs.graph;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stands in for the Entra ID token endpoint that azure-identity's ClientCertificateCredential
 * asks for an app-only Microsoft Graph token ({authorityHost}/{tenant}/oauth2/v2.0/token, client
 * credentials with a certificate-signed client assertion). The credential must be built with
 * disableInstanceDiscovery(), else MSAL asks the public cloud first, and with an https authority
 * host (see AuthorityHttpsConfig). The assertion is not checked; the token is signed with the
 * sign-in stand-in's key, so the Graph stand-in accepts it.
 */
@RestController
public class GraphTokenController {

	private static final long EXPIRES_IN = 3599;

	private final JwtEncoder jwtEncoder;

	public GraphTokenController(JwtEncoder jwtEncoder) {
		this.jwtEncoder = jwtEncoder;
	}

	@PostMapping(path = "/{tenant}/oauth2/v2.0/token", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
	public ResponseEntity<?> token(@PathVariable String tenant, @RequestParam Map<String, String> form) {
		String clientId = form.get("client_id");
		if (!"client_credentials".equals(form.get("grant_type")) || clientId == null || form.get("client_assertion") == null) {
			return ResponseEntity.status(HttpStatus.BAD_REQUEST)
				.body(Map.of("error", "invalid_request", "error_description", "client_credentials with a client_assertion expected"));
		}
		Instant now = Instant.now();
		JwtClaimsSet claims = JwtClaimsSet.builder()
			.issuer(ServletUriComponentsBuilder.fromCurrentContextPath().path("/{tenant}/v2.0").buildAndExpand(tenant).toUriString())
			.subject(clientId)
			.audience(List.of("https://graph.microsoft.com"))
			.issuedAt(now)
			.expiresAt(now.plus(EXPIRES_IN, ChronoUnit.SECONDS))
			.claim("appid", clientId)
			.claim("tid", tenant)
			.claim("roles", List.of("OnlineMeetingTranscript.Read.All", "OnlineMeetings.Read.All", "Calendars.Read"))
			.build();
		String token = jwtEncoder.encode(JwtEncoderParameters.from(JwsHeader.with(SignatureAlgorithm.RS256).build(), claims)).getTokenValue();
		return ResponseEntity.ok(Map.of("token_type", "Bearer", "expires_in", EXPIRES_IN, "ext_expires_in", EXPIRES_IN, "access_token", token));
	}
}
