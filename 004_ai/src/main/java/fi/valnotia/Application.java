/*
 * Starts the Spring Boot web application and configures the Vaadin app shell. Scheduling and async
 * execution are enabled, server push is on so work off the request thread can update open UIs, and
 * the Lumo base and utility stylesheets are loaded.
 */
package fi.valnotia;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.theme.lumo.Lumo;
import com.vaadin.flow.component.dependency.StyleSheet;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * The web app: 004's views and components on 001's services and 003's task chains.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
@Push
@StyleSheet(Lumo.STYLESHEET)
@StyleSheet(Lumo.UTILITY_STYLESHEET)
public class Application implements AppShellConfigurator {

	/**
	 * Hands the annotated class to SpringApplication, which scans this package and its subpackages
	 * for beans.
	 */
	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}
}
