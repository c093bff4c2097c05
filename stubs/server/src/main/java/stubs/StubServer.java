package stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The stand-in server: answers, on one port, the calls the app makes to hosts that cannot be had here
 * (LLM providers, sign-in, Microsoft Graph, email). Each stand-in says at its top what it stands in for.
 */
@SpringBootApplication
public class StubServer {

	public static void main(String[] args) {
		SpringApplication.run(StubServer.class, args);
	}
}
