/*
 * Chooses a locale for each Vaadin UI as it initializes. A non-blank language from the user
 * profile replaces the configured default. The value "AUTO" tries the HTTP request locale first
 * and then the browser locale; any other value is parsed as a language tag. A candidate is kept
 * only if the I18NProvider offers the same language, and English is used when none survives.
 */
package fi.valnotia.ai.vaadin.cs.translations;

import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.server.UIInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinService;

import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.utils.string.StringUtils;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SessionLocaleConfigurator implements UIInitListener
{

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(SessionLocaleConfigurator.class);
	
	/**
	 * Falls back to "AUTO" when the property is unset.
	 */
	@Value("${vaadin.default-language:AUTO}")
	private String defaultLanguageCode;
	
	@Autowired
	private I18NProvider i18nProvider;
	
	@Autowired
	private UserProfileService userProfileService;

	@Override
	public void uiInit(UIInitEvent event)
	{
		LOG.trace("Initializing UI");
		String langCode = defaultLanguageCode;
		String userLanguage = userProfileService.getLanguage();
		
		if(StringUtils.hasText(userLanguage))
		{
			langCode = userLanguage;
		}
		
		Locale locale = null;
		if("AUTO".equals(langCode))
		{
			LOG.trace("Trying to get requested locale");
			// Any exception here clears the candidate, so the browser locale is tried next. That
			// includes a missing current request or a null locale reaching toString.
			try
			{
				locale = VaadinService.getCurrentRequest().getLocale();
				LOG.trace("Got {} from request", locale.toString());
				if(!isLocaleSupported(locale))
				{
					locale = null;
				}
			}
			catch(Exception e)
			{
				locale = null;
			}
			
			if(locale == null)
			{
				LOG.trace("Trying to get browser locale");
				try
				{
					locale = event.getUI().getSession().getBrowser().getLocale();  
					LOG.trace("Got {} from browser", locale.toString());
					if(!isLocaleSupported(locale))
					{
						locale = null;
					}
				}
				catch(Exception e)
				{
					locale = null;
				}
			}
		}
		else
		{
			try
			{
				locale = Locale.forLanguageTag(langCode);
				if(!isLocaleSupported(locale))
				{
					locale = null;
				}
			}
			catch(Exception e)
			{
				locale = null;
			}
		}
		
		if(locale == null)
		{
			LOG.trace("Defaulting to english");
			locale = Locale.ENGLISH;
		}
		
		LOG.debug("Setting UI locale to {}", locale.toString());
		event.getUI().setLocale(locale);
	}
	
	/**
	 * Matches on language only. A request locale of fi-FI passes when the provider lists plain fi,
	 * and the UI then keeps fi-FI. A null provider rejects every locale, so English is used.
	 */
	private boolean isLocaleSupported(final Locale locale)
	{
		return locale != null &&
				i18nProvider != null &&
				i18nProvider.getProvidedLocales().stream().anyMatch(l -> locale.getLanguage().equals(l.getLanguage()));
	}
}
