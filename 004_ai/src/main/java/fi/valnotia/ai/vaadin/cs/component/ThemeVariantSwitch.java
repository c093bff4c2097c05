/*
 * Spring component, created only when theme.switch-enabled is true, that supplies ProfileView with
 * a dark-theme checkbox and applies the user's saved theme. Toggling the checkbox stores "dark" or
 * "light" in the user profile's metadata and applies it through ThemeUtil. The profile is fetched
 * once and cached through ContextUtils, so getComponent and setUserThemeVariant share the same
 * cached identity.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.checkbox.Checkbox;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.spring.property.StringProperty;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.util.ThemeUtil;
import fi.valnotia.ai.vaadin.cs.view.ProfileView;
import fi.valnotia.utils.ContextUtils;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(prefix = "theme", name = "switch-enabled", havingValue = "true")
public class ThemeVariantSwitch implements ComponentSource<ProfileView> {

    /**
     * Resolves to "ThemeVariantSwitch:USER_PROFILE".
     */
    private static final String CONTEXT_USER_PROFILE_KEY = "%s:USER_PROFILE".formatted(ThemeVariantSwitch.class.getSimpleName());
    private static final StringProperty PROPERTY_THEME =  new StringProperty("themeVariant");
    private final UserProfileService userProfileService;

    @Autowired
    public ThemeVariantSwitch(UserProfileService userProfileService) {
        this.userProfileService = userProfileService;
    }

    @Override
    public com.vaadin.flow.component.Component getComponent() {
        Checkbox themeVariantToggle = new Checkbox();
        themeVariantToggle.setLabel(themeVariantToggle.getTranslation("component.themeVariantSwitch.useDarkTheme"));
        // Keeps the checkbox in step when the theme is changed elsewhere in the same UI.
        ThemeUtil.addThemeChangedListener(UI.getCurrent(),
            (ComponentEventListener<ThemeUtil.ThemeVariantChangedEvent>& Serializable)event -> themeVariantToggle.setValue("dark".equals(event.getThemeVariant())));

        themeVariantToggle.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)event -> {
            // Checked means "dark" and unchecked means "light".
            String themeVariant = event.getValue() ? "dark" : "light";
            // Without a profile the theme is still applied, but it is not saved.
            Optional.ofNullable(getUserProfile())
                .ifPresent(user -> {
                    user.setMetadata(PROPERTY_THEME, themeVariant);
                    userProfileService.save(user);
                    // Replaces the cached profile so later reads see the saved theme.
                    ContextUtils.put(CONTEXT_USER_PROFILE_KEY, user);
                });
            ThemeUtil.updateThemeVariant(themeVariant);
        });

        return themeVariantToggle;
    }

    public void setUserThemeVariant() {
        // Does nothing before authentication, so no profile lookup is attempted for anonymous
        // requests.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            Optional.ofNullable(getUserProfile())
                .ifPresent(user -> user.getMetadata(PROPERTY_THEME)
                    .ifPresent(theme -> ThemeUtil.updateThemeVariant(theme)));
        }
    }

    private UserIdentity getUserProfile() {
        // Fetches the identity only when nothing is cached under the key yet.
        return ContextUtils.computeIfAbsent(
            CONTEXT_USER_PROFILE_KEY, UserIdentity.class, () -> userProfileService.fetchUserIdentity());
    }
}
