/*
 * Supplies translations from the properties bundle named translations in the classpath folder
 * evolver-ai-vaadin-i18n, using the resource bundle lookup of its base class.
 */
package fi.valnotia.ai.vaadin.translations;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Spring sorts injected provider lists by this order, so this provider is asked after the ones
 * with higher precedence, such as GeneralI18nProvider.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class AiVaadinTranslationProvider extends ResourceBundleTranslationProvider {

	private static final String BUNDLE_FOLDER = "evolver-ai-vaadin-i18n";
	private static final String BUNDLE_FILENAME = "translations";

	public AiVaadinTranslationProvider() {
		super(BUNDLE_FOLDER, BUNDLE_FILENAME);
	}
}
