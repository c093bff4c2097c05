package fi.valnotia.app;

import static org.assertj.core.api.Assertions.assertThat;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.server.UIInitEvent;
import com.vaadin.flow.server.VaadinService;

import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.ai.vaadin.cs.UserIdentityPropertyUtils;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.component.LanguageSelect;
import fi.valnotia.ai.vaadin.cs.translations.SessionLocaleConfigurator;
import fi.valnotia.ai.vaadin.cs.view.ProfileView;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The profile's language (chosen there, saved in the user's profile, applied to each new page) and its theme
 * switch (theme.switch-enabled is on in the app's settings), saved and applied again after navigation.
 */
class ProfileViewTest extends ViewTestBase {

	@Autowired
	UserProfileService userProfileService;

	@Autowired
	SessionLocaleConfigurator sessionLocaleConfigurator;

	@Test
	void theChosenLanguageIsSavedAndAppliedToANewPage() {
		navigate("profile", ProfileView.class);
		try {
			// The app's Finnish bundle makes Finnish a choice, saved in the user's profile ...
			test(LayoutTest.descendants((Component) getCurrentView(), LanguageSelect.class).getFirst()).selectItem("Finnish");
			assertThat(userProfileService.getLanguage()).isEqualTo("fi");

			// ... and applied to the next page: the app's texts in Finnish, the library's in English.
			UI ui = UI.getCurrent();
			sessionLocaleConfigurator.uiInit(new UIInitEvent(ui, VaadinService.getCurrent()));
			assertThat(ui.getLocale()).isEqualTo(Locale.forLanguageTag("fi"));
			navigate(ChatHistoryView.class);
			assertThat(ui.getInternals().getTitle()).isEqualTo("Keskusteluhistoria");
			navigate("profile", ProfileView.class);
			assertThat(ui.getInternals().getTitle()).isEqualTo("Profile");
		} finally {
			userProfileService.setParameter(UserIdentityPropertyUtils.PROPERTY_LANGUAGE.name(), "en");
		}
	}

	@Test
	void themeSwitchIsSavedAndAppliedAfterNavigation() {
		navigate("profile", ProfileView.class);
		Checkbox dark = $(Checkbox.class).withCaption("Dark theme").single();

		test(dark).click();
		assertThat(theme()).contains("dark");
		assertThat(UI.getCurrent().getElement().getThemeList()).contains("dark");

		UI.getCurrent().getElement().getThemeList().remove("dark");
		navigate(ChatHistoryView.class);
		assertThat(UI.getCurrent().getElement().getThemeList()).contains("dark");

		navigate("profile", ProfileView.class);
		test($(Checkbox.class).withCaption("Dark theme").single()).click();
		assertThat(theme()).contains("light");
		assertThat(UI.getCurrent().getElement().getThemeList()).doesNotContain("dark");
	}

	private java.util.Optional<String> theme() {
		return userProfileService.fetchUserIdentity().getMetadata(new StringProperty("themeVariant"));
	}
}
