/*
 * After each navigation event it receives, this listener asks the theme variant switch to apply
 * the user's theme variant.
 */
package fi.valnotia.ai.vaadin.cs;

import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationListener;

import fi.valnotia.ai.vaadin.cs.component.ThemeVariantSwitch;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when the property theme.switch-enabled equals "true". Otherwise no
 * listener exists.
 */
@Component
@ConditionalOnProperty(prefix = "theme", name = "switch-enabled", havingValue = "true")
public class ThemeVariantUpdater implements AfterNavigationListener {

    private static final long serialVersionUID = 1L;

    private final ThemeVariantSwitch themeVariantSwitch;

    public ThemeVariantUpdater(ThemeVariantSwitch themeVariantSwitch) {
        this.themeVariantSwitch = themeVariantSwitch;
    }

    @Override
    public void afterNavigation(AfterNavigationEvent event) {
        themeVariantSwitch.setUserThemeVariant();
    }
}
