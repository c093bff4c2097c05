package stubs.graph;

import org.apache.catalina.connector.Connector;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.tomcat.servlet.TomcatServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Part of the Entra ID token endpoint stand-in: azure-identity's ClientCertificateCredential
 * accepts only an https authority host, so when stubs.tls.pem names a PEM file (private key and
 * certificate, see make-test-cert.sh) the server also answers HTTPS on stubs.tls.port.
 */
@Configuration
@ConditionalOnProperty("stubs.tls.pem")
public class AuthorityHttpsConfig {

	@Bean
	WebServerFactoryCustomizer<TomcatServletWebServerFactory> authorityHttpsConnector(@Value("${stubs.tls.pem}") String pem,
			@Value("${stubs.tls.port:8443}") int port) {
		return factory -> {
			SSLHostConfig sslHostConfig = new SSLHostConfig();
			SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.RSA);
			certificate.setCertificateFile(pem);
			certificate.setCertificateKeyFile(pem);
			sslHostConfig.addCertificate(certificate);
			Connector connector = new Connector();
			connector.setPort(port);
			connector.setScheme("https");
			connector.setSecure(true);
			connector.setProperty("SSLEnabled", "true");
			connector.addSslHostConfig(sslHostConfig);
			factory.addAdditionalConnectors(connector);
		};
	}
}
