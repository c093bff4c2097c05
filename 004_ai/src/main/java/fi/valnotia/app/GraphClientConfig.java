/*
 * Builds the Microsoft Graph client used for app-only calls. The first bean makes a client
 * certificate credential from the tenant, the client id, the PEM certificate path and the
 * authority host. The second bean wraps that credential in an authentication provider and points
 * the client's request adapter at the configured Graph base URL.
 */
package fi.valnotia.app;

import com.azure.identity.ClientCertificateCredential;
import com.azure.identity.ClientCertificateCredentialBuilder;
import com.microsoft.graph.core.authentication.AzureIdentityAuthenticationProvider;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The app-only Microsoft Graph client and its certificate credential, from settings
 * ({@code microsoft.graph.*}).
 */
@Configuration
public class GraphClientConfig {

	@Bean
	ClientCertificateCredential appOnlyCredential(@Value("${microsoft.graph.tenant-id}") String tenantId,
			@Value("${microsoft.graph.client-id}") String clientId,
			@Value("${microsoft.graph.certificate}") String certificatePath,
			@Value("${microsoft.graph.authority-host:https://login.microsoftonline.com}") String authorityHost) {
		ClientCertificateCredentialBuilder builder = new ClientCertificateCredentialBuilder()
				.tenantId(tenantId)
				.clientId(clientId)
				.pemCertificate(certificatePath)
				.authorityHost(authorityHost);
		// The comparison is exact, so a trailing slash or a difference in case counts as another
		// host and also turns discovery off.
		if (!authorityHost.equals("https://login.microsoftonline.com")) {
			// Instance discovery asks the public authority host, whatever host is set here.
			builder.disableInstanceDiscovery();
		}
		return builder.build();
	}

	@Bean
	GraphServiceClient appOnlyGraphClient(ClientCertificateCredential appOnlyCredential,
			@Value("${microsoft.graph.base-url:https://graph.microsoft.com}") String graphBaseUrl) {
		// Tokens are attached only for requests to the host of the base URL, while the requested
		// scope stays the public Graph .default scope whatever the base URL is.
		GraphServiceClient client = new GraphServiceClient(new AzureIdentityAuthenticationProvider(appOnlyCredential,
				new String[] { URI.create(graphBaseUrl).getHost() }, "https://graph.microsoft.com/.default"));
		client.getRequestAdapter().setBaseUrl(graphBaseUrl + "/v1.0");
		return client;
	}
}
