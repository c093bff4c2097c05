/*
 * Chooses the locale for each new Vaadin UI. The user profile's language wins over the configured
 * default. The value "AUTO" means trying the request locale first and then the browser locale.
 * Each candidate is kept only if the I18NProvider offers its language, and English is used when
 * nothing qualifies.
 */
package fi.valnotia.ai.vaadin.translations;

import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.server.UIInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinService;

import fi.valnotia.ai.vaadin.UserProfileService;
import fi.valnotia.ai.vaadin.entity.UserProfile;
import fi.valnotia.utils.string.StringUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SessionLocaleConfigurator implements UIInitListener {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(SessionLocaleConfigurator.class);

	private static final String AUTO = "AUTO";

	/**
	 * Used when the property is unset; the profile may also hold "AUTO".
	 */
	@Value("${vaadin.default-language:" + AUTO + "}")
	private String defaultLanguageCode;

	@Autowired
	private I18NProvider i18nProvider;

	@Autowired
	private UserProfileService userProfileService;

	@Override
	public void uiInit(final UIInitEvent uiEvent) {
		LOG.trace("Initializing UI");

		String langCode = defaultLanguageCode;
		UserProfile user = userProfileService.fetchUserProfile();
		if (user != null && StringUtils.hasText(user.getLanguage())) {
			langCode = user.getLanguage();
		}

		Locale locale = null;
		if (AUTO.equals(langCode)) {
			LOG.trace("Trying to get requested locale");
			try {
				// With no current request, calling getLocale throws, and the catch below turns
				// that into a null locale.
				locale = VaadinService.getCurrentRequest().getLocale();
				LOG.trace("Got {} from request", locale.toString());
				if (!isLocaleSupported(locale)) {
					locale = null;
				}
			} catch (final Exception e) {
				locale = null;
			}

			if (locale == null) {
				LOG.trace("Trying to get browser locale");
				try {
					locale = uiEvent.getUI().getSession().getBrowser().getLocale();
					LOG.trace("Got {} from browser", locale.toString());
					if (!isLocaleSupported(locale)) {
						locale = null;
					}
				} catch (final Exception e) {
					locale = null;
				}
			}

		} else {
			try {
				locale = Locale.forLanguageTag(langCode);
				if (!isLocaleSupported(locale)) {
					locale = null;
				}
			} catch (final Exception e) {
				locale = null;
			}
		}

		if (locale == null) {
			LOG.trace("Defaulting to english");
			// English is applied even when no provider lists it.
			locale = Locale.ENGLISH;
		}

		LOG.debug("Setting UI locale to {}", locale.toString());
		uiEvent.getUI().setLocale(locale);
	}

	/**
	 * Only the language part is compared, so fi_FI is supported when fi is provided. The default
	 * bundle's ROOT locale has an empty language and so makes no language supported.
	 */
	private boolean isLocaleSupported(final Locale locale) {
		return locale != null && i18nProvider != null
				&& i18nProvider.getProvidedLocales().stream().anyMatch(l -> locale.getLanguage().equals(l.getLanguage()));
	}
}
