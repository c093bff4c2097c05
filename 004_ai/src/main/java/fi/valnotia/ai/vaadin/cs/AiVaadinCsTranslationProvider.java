/*
 * Registers a Spring bean that supplies translations from the "translations" resource bundle in
 * its own folder, leaving all lookup to the inherited provider.
 */
package fi.valnotia.ai.vaadin.cs;

import fi.valnotia.ai.vaadin.translations.ResourceBundleTranslationProvider;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.LOWEST_PRECEDENCE - 1)
public class AiVaadinCsTranslationProvider extends ResourceBundleTranslationProvider {
    private static final String BUNDLE_FOLDER = "evolver-ai-vaadin-cs-i18n";
    private static final String BUNDLE_FILENAME = "translations";

    public AiVaadinCsTranslationProvider() {
        super(BUNDLE_FOLDER, BUNDLE_FILENAME);
    }
}
