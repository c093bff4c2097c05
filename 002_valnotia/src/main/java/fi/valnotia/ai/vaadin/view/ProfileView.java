/*
 * Builds the profile page as a vertical layout. After injection, setup first adds any extra
 * injected components in sorted order. It then adds a language selector, but only when an
 * I18NProvider is present, and a logout button. Both go into a shared end row, which is added last
 * below a divider. The selector saves the chosen language to the user's profile and reloads the
 * page.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.server.VaadinServletRequest;

import fi.valnotia.ai.vaadin.UserProfileRepository;
import fi.valnotia.ai.vaadin.component.ComponentSource;
import fi.valnotia.ai.vaadin.entity.UserProfile;
import fi.valnotia.ai.vaadin.translations.PageTitleTranslationKey;
import fi.valnotia.utils.string.StringUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

@Uses.Container({ @Uses(Icon.class), @Uses(Select.class)})
@PermitAll
@PageTitleTranslationKey("nav.profile")
public class ProfileView extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    // The bean is not required, so with no matching beans the empty list stays. The stream in
    // setup sorts by natural ordering, so the elements must be Comparable.
    @Autowired(required = false)
    private List<ComponentSource<ProfileView>> additionalComponents = new ArrayList<>();

    private final UserProfileRepository userProfileRepository;

    private final I18NProvider I18nProvider;

    private final Select<Locale> languageSelect = new Select();

    private final HorizontalLayout endSection = new HorizontalLayout();

    @Autowired
    public ProfileView(UserProfileRepository userProfileRepository, I18NProvider I18nProvider) {
        this.userProfileRepository = userProfileRepository;
        this.I18nProvider = I18nProvider;

        setAlignItems(Alignment.START);
        setSpacing(true);
    }

    // This runs after field injection, so the additional components can be read here and not in
    // the constructor.
    @PostConstruct
    private void setup() {
        // Additional components configured by implementation
        additionalComponents.stream()
                .sorted()
                .map(ComponentSource::getComponent)
                .forEach(this::add);

        if (I18nProvider != null) {
            createLanguageSelect();
        }

        // Both create methods fill endSection before createEndSection attaches it, so the language
        // select sits left of the logout button.
        createLogoutSection();
        createEndSection();
    }

    private void createEndSection() {
        endSection.setPadding(false);
        endSection.setWidthFull();
        endSection.addClassNames("items-end", "justify-between");

        add(new Hr());
        add(endSection);
    }

    private void createLogoutSection() {
        // A click sends the browser to /login and then logs out against the current servlet
        // request, passing null for the response and authentication.
        Button logoutButton = new Button(getTranslation("common.logout"), VaadinIcon.SIGN_OUT.create(), click -> {
            UI.getCurrent().getPage().setLocation("/login");
            SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
            logoutHandler.logout(VaadinServletRequest.getCurrent().getHttpServletRequest(), null, null);
        });

        endSection.add(logoutButton);
    }

    private void createLanguageSelect() {
        List<Locale> availableLocales = I18nProvider.getProvidedLocales();
        // Maps the root locale to English, so [ROOT, fi] becomes [en, fi].
        List<Locale> cleanedLocales = availableLocales.stream()
                .map(l -> {
                    if (l.equals(Locale.ROOT)) {
                        return Locale.ENGLISH;
                    }
                    return l;
                }).toList();
        // Drops a language-only locale when a country variant of the same language exists, then
        // removes duplicates. For example, [en, en_US, fi] gives [en_US, fi], and [en, en] gives
        // [en].
        availableLocales = cleanedLocales.stream()
                .filter(l -> {
                    if (StringUtils.isNullOrEmpty(l.getCountry())) {
                        return cleanedLocales.stream().noneMatch(x -> x.getLanguage().equals(l.getLanguage()) && StringUtils.hasText(x.getCountry()));
                    }
                    return true;
                })
                .distinct()
                .toList();

        languageSelect.setLabel(getTranslation("profile.languageSelect"));
        // Labels use root-locale display names, so they read the same whatever the current UI
        // language is.
        languageSelect.setItemLabelGenerator((ItemLabelGenerator<Locale>) l -> l.getDisplayName(Locale.ROOT));
        languageSelect.setItems(availableLocales);
        // Preselects the first item with the current UI language. If none matches, it falls back
        // to the current locale itself, which may not be among the items.
        languageSelect.setValue(availableLocales.stream().filter(l -> l.getLanguage().equals(getLocale().getLanguage())).findFirst().orElse(getLocale()));
        languageSelect.addValueChangeListener(valueChangeEvent -> {
            Locale value = valueChangeEvent.getValue();
            // Clearing the select gives null, which is ignored instead of being saved.
            if (value == null) {
                return;
            }

            UserProfile user = userProfileRepository.findOrCreateUserProfile();
            // The language is stored as a BCP 47 tag, for example "en-US".
            user.setLanguage(value.toLanguageTag());

            userProfileRepository.save(user);

            UI.getCurrent().getPage().reload();
        });

        endSection.add(languageSelect);
    }
}
