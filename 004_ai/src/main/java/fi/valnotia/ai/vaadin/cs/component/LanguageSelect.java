/*
 * Offers the locales supplied by the I18N provider in a dropdown and, when the user picks one,
 * stores its language tag in the current user's metadata and reloads the page. configure runs from
 * the constructor; it hides the select when either dependency is missing or the provider lists at
 * most one locale, and otherwise normalises the list, preselects a locale and attaches the saving
 * listener.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.i18n.I18NProvider;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.utils.string.StringUtils;

import java.util.List;
import java.util.Locale;

public class LanguageSelect extends Select<Locale> {

    private final UserProfileService userProfileService;
    private final I18NProvider i18nProvider;


    public LanguageSelect(UserProfileService userProfileService, I18NProvider i18nProvider) {
        this.userProfileService = userProfileService;
        this.i18nProvider = i18nProvider;
        configure();
    }


    public void configure() {
        if (i18nProvider == null || userProfileService == null) {
            setVisible(false);
            return;
        }
        List<Locale> availableLocales = i18nProvider.getProvidedLocales();
        if (availableLocales.size() <= 1) {
            setVisible(false);
            return;
        }
        List<Locale> cleanedLocales = availableLocales.stream()
                .map(l -> {
                    // Locale.ROOT is offered as English so that it has a readable name.
                    if (l.equals(Locale.ROOT)) {
                        return Locale.ENGLISH;
                    } else {
                        return l;
                    }
                })
                .toList();
        // Drop bare-language locales when a country-specific variant of the same language exists
        availableLocales = cleanedLocales.stream()
                .filter(l -> {
                    // For example [ROOT, en, en_GB, fi] becomes [en, en, en_GB, fi] after the
                    // mapping, then both en entries are dropped because en_GB exists, leaving
                    // [en_GB, fi]; distinct removes duplicates such as two en entries when no
                    // variant exists.
                    if (StringUtils.isNullOrEmpty(l.getCountry())) {
                        return cleanedLocales.stream()
                                .noneMatch(x -> x.getLanguage().equals(l.getLanguage())
                                        && StringUtils.hasText(x.getCountry()));
                    } else {
                        return true;
                    }
                })
                .distinct()
                .toList();


        setLabel(getTranslation("profile.languageSelect"));
        // Names are rendered with Locale.ROOT, so every entry uses the same wording whatever the
        // UI language.
        setItemLabelGenerator((ItemLabelGenerator<Locale>) e -> e.getDisplayName(Locale.ROOT));
        setItems(availableLocales);
        // Preselects the first offered locale sharing the UI locale's language, else the UI locale
        // itself; this runs before the listener is added, so the initial value neither saves nor
        // reloads.
        setValue(availableLocales.stream()
                .filter(l -> l.getLanguage().equals(getLocale().getLanguage()))
                .findFirst()
                .orElse(getLocale())
        );
        addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<Locale>, Locale>>) e -> {
            Locale value = e.getValue();
            if (value == null) {
                return;
            }
            UserIdentity user = userProfileService.fetchUserIdentity();
            user.setMetadata(UserIdentityPropertyUtils.PROPERTY_LANGUAGE, value.toLanguageTag());
            userProfileService.save(user);
            UI.getCurrent().getPage().reload();
        });
    }
}
