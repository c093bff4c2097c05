/*
 * Supplies translations from the evolver-ai-vaadin-cs-i18n/translations*.properties classpath
 * bundles through the resource-bundle base class. With lowest precedence it comes last in the
 * composite's injected list, so any other provider with the key wins.
 */
package fi.valnotia.ai.vaadin.cs.translations;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/** 
 * Application translation provider with lowest priority, wrapping <code>evolver-ai-vaadin-cs-i18n/translations.properties</code> files 
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
public class AiVaadinTranslationProvider extends ResourceBundleTranslationProvider {

	private static final String BUNDLE_FOLDER = "evolver-ai-vaadin-cs-i18n";
	private static final String BUNDLE_FILENAME = "translations";
	
	public AiVaadinTranslationProvider() {
		super(BUNDLE_FOLDER, BUNDLE_FILENAME);
	}
}
