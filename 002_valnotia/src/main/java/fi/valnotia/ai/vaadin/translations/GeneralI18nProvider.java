package fi.valnotia.ai.vaadin.translations;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Non-module specific translations provider.
 * If a higher precedence is needed, just create a higher precedence provider implementing {@link TranslationProvider}.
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
