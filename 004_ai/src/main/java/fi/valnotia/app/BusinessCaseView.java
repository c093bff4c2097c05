/*
 * Route "business-case" shows a business case calculator that fills the whole view. A nested
 * Spring configuration declares the calculator component as a prototype bean with GPT-4o at
 * provider "openai". The view's constructor pulls an instance from an ObjectProvider, so every
 * view gets its own freshly built component.
 */
package fi.valnotia.app;

import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.router.Route;

import fi.valnotia.ai.spring.AsyncRunner;
import fi.valnotia.ai.spring.model.OpenAi;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseCalculatorService;
import fi.valnotia.ai.vaadin.cs.bcc.BusinessCaseFeedbackRepository;
import fi.valnotia.ai.vaadin.cs.component.bcc.BusinessCaseCalculatorComponent;

import jakarta.annotation.security.PermitAll;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * The business case calculator; each view gets its own calculator component from Spring, which
 * runs the component's initialisation.
 */
@Route(value = "business-case", layout = MainLayout.class)
@PermitAll
public class BusinessCaseView extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * With prototype scope, each getObject call creates a new component, so two views do not share
	 * one.
	 */
	public BusinessCaseView(ObjectProvider<BusinessCaseCalculatorComponent> calculator) {
		setSizeFull();
		add(calculator.getObject());
	}

	@Configuration
	static class CalculatorConfig {

		@Bean
		@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
		BusinessCaseCalculatorComponent businessCaseCalculatorComponent(BusinessCaseCalculatorService service, UserProfileService userProfileService,
				BusinessCaseFeedbackRepository feedbackRepository, AsyncRunner asyncRunner) {
			// The calculator's chat model is fixed here; the services, the repository and the
			// async runner come from the bean method's parameters.
			return new BusinessCaseCalculatorComponent(service, userProfileService, feedbackRepository, asyncRunner, OpenAi.GPT_4_O.withProvider("openai"));
		}
	}
}
