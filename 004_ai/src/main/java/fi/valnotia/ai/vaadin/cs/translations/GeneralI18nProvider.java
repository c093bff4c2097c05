/*
 * Supplies translations from the i18n/translations*.properties classpath bundles. Ordered ten
 * ahead of lowest precedence, it comes before AiVaadinTranslationProvider in the composite's list,
 * so its text wins where both define a key.
 */
package fi.valnotia.ai.vaadin.cs.translations;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/** 
 * Wrapper translation provider for <code>i18n/translations.properties</code> files in the libraries 
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 10)
public class GeneralI18nProvider extends ResourceBundleTranslationProvider {
	private static final String BUNDLE_FOLDER = "i18n";
	private static final String BUNDLE_FILENAME = "translations";

	public GeneralI18nProvider() {
		super(BUNDLE_FOLDER, BUNDLE_FILENAME);
	}
}
