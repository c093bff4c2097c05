/*
 * Builds the profile page as a vertical layout: injected component sources are sorted and their
 * components added first, then a horizontal rule and a bottom row holding a language selector and
 * a logout button. The constructor only stores the two services and sets alignment and spacing;
 * the page is assembled in the post-construct step, after field injection has filled the optional
 * component list. The logout click sends the browser to /login and logs out the current servlet
 * request.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dependency.Uses;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.server.VaadinServletRequest;

import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.ComponentSource;
import fi.valnotia.ai.vaadin.cs.component.LanguageSelect;
import fi.valnotia.ai.vaadin.cs.translations.PageTitleTranslationKey;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.security.PermitAll;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.authentication.logout.SecurityContextLogoutHandler;

/**
 * Simple view to set logged in user details and log out.
 *
 * @see UserProfileService
 */
@Uses.Container({
        @Uses(Icon.class),
        @Uses(Select.class)
})
@PermitAll
@PageTitleTranslationKey("nav.profile")
public class ProfileView extends VerticalLayout {

    private static final long serialVersionUID = 1L;

    // Optional injection: with no matching ComponentSource beans the empty list is kept, so no
    // extra components are added.
    @Autowired(required = false)
    private List<ComponentSource<ProfileView>> additionalComponents = new ArrayList<>();

    private final UserProfileService userProfileService;
    private final I18NProvider i18nProvider;

    // Filled in order, language selector first and logout button second, before createEndSection
    // attaches it to the view.
    private final HorizontalLayout endSection = new HorizontalLayout();

    @Autowired
    public ProfileView(final UserProfileService userProfileService, final I18NProvider i18nProvider) {
        this.userProfileService = userProfileService;
        this.i18nProvider = i18nProvider;
        setAlignItems(FlexComponent.Alignment.START);
        setSpacing(true);
    }

    // Runs after field injection, so additionalComponents is populated here but not yet in the
    // constructor; sorted() uses natural ordering, so the sources must be Comparable.
    @PostConstruct
    private void setup() {
        // Additional components are added before the language selector etc.
        additionalComponents.stream()
                .sorted()
                .map(ComponentSource::getComponent)
                .forEach(this::add);

        endSection.add(new LanguageSelect(this.userProfileService, this.i18nProvider));
        createLogoutSection();
        createEndSection();
    }

    private void createEndSection() {
        endSection.setPadding(false);
        endSection.setWidthFull();
        endSection.addClassNames("items-end", "justify-between");

        // The rule separates the extra components above from the language and logout row below.
        add(new Hr());
        add(endSection);
    }

    private void createLogoutSection() {
        final var logoutButton = new Button(
                getTranslation("common.logout"),
                VaadinIcon.SIGN_OUT.create(),
                click -> {
                    // Navigation is requested first; the handler then invalidates the session and
                    // clears the security context, with null response and authentication
                    // arguments.
                    UI.getCurrent().getPage().setLocation("/login");
                    SecurityContextLogoutHandler logoutHandler = new SecurityContextLogoutHandler();
                    logoutHandler.logout(VaadinServletRequest.getCurrent().getHttpServletRequest(), null, null);
                }
        );
        endSection.add(logoutButton);
    }

}
