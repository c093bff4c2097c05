/*
 * Shared application shell with a navigation drawer and a navbar that holds the drawer toggle and
 * a title. Subclasses supply the header image and may override the hook methods to add navigation
 * sections and routes, drop the default profile or admin links, or hide the version text. The
 * constructor calls these hooks while building the drawer, so overrides must not rely on subclass
 * fields. After each navigation the title is recalculated from the routed content, and the same
 * lookup also supplies the browser page title.
 */
package fi.valnotia.ai.vaadin.view;

import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.theme.lumo.LumoUtility;

import fi.valnotia.ai.vaadin.VersionInfoConfigurator;
import fi.valnotia.ai.vaadin.translations.PageTitleTranslationKey;
import fi.valnotia.ai.vaadin.util.AuthUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

public abstract class BaseLayout extends AppLayout implements HasDynamicTitle {

    @Serial
    private static final long serialVersionUID = 1L;

    protected H2 viewTitle;

    /**
     * The heading must exist before addHeaderContent places it in the navbar.
     */
    public BaseLayout() {
        viewTitle = new H2();
        viewTitle.addClassNames(LumoUtility.FontSize.LARGE, LumoUtility.Margin.NONE);
        viewTitle.setMaxWidth("50%");
        // With the drawer as primary section, the drawer spans the full height and the navbar sits
        // beside it.
        setPrimarySection(Section.DRAWER);
        addDrawerContent();
        addHeaderContent();
    }

    public abstract Image createHeaderImage();

    /**
     * Extra links for the main nav. This is called twice while the drawer is built, so it should
     * return the same items each time.
     */
    public List<SideNavItem> createNavRoutes() {
        return List.of();
    }

    public List<SideNav> createNavSections() {
        return List.of();
    }

    public boolean generateDefaultProfileRoute() {
        return true;
    }

    public boolean generateDefaultAdminRoute() {
        return true;
    }
    public boolean displayAppVersion() {
        return true;
    }

    private void addDrawerContent() {
        addToDrawer(new Header(createHeaderImage()), new Scroller(createNavigation()));
        if (displayAppVersion()) {
            addToDrawer(createVersionInfoContent(VersionInfoConfigurator.appVersion));
        }
    }

    private VerticalLayout createVersionInfoContent(String appVersion) {
        var layout = new VerticalLayout();
        layout.setMargin(true);
        layout.setWidth("90%");
        var versionSpan = new Span(appVersion);
        versionSpan.getStyle().set("font-style", "italic");
        layout.add(versionSpan);
        return layout;
    }

    /**
     * Drawer order: custom sections first, then one nav with custom routes and the optional
     * profile link (omitted when both are absent), then the admin group. Admin status is checked
     * only once, when the layout is built.
     */
    private VerticalLayout createNavigation() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setSizeUndefined();
        createNavSections().forEach(nav -> {
            nav.setWidthFull();
            layout.add(nav);
        });
                if (!createNavRoutes().isEmpty() || generateDefaultProfileRoute()) {
            SideNav sideNav = new SideNav();
            sideNav.setWidthFull();
            createNavRoutes().forEach(sideNav::addItem);
            if (generateDefaultProfileRoute()) {
                sideNav.addItem(new SideNavItem(getTranslation("nav.profile"), "profile", LineAwesomeIcon.USER.create()));
            }
            layout.add(sideNav);
        }
        if (AuthUtils.isAdminUser() && generateDefaultAdminRoute()) {
            SideNav adminNav = new SideNav("Admin");
            adminNav.setCollapsible(true);
            adminNav.setExpanded(true);
            adminNav.addItem(new SideNavItem(getTranslation("nav.admin"), "admin", LineAwesomeIcon.USER_SHIELD_SOLID.create()));
            adminNav.setWidthFull();
            layout.add(adminNav);
        }
        return layout;
    }

    private void addHeaderContent() {
        DrawerToggle toggle = new DrawerToggle();
        toggle.getElement().setAttribute("aria-label", getTranslation("view.baseLayout.menuToggle"));
        // false places the toggle and title in the top navbar rather than the bottom bar used on
        // touch devices.
        addToNavbar(false, toggle, viewTitle);
    }

    @Override
    protected void afterNavigation() {
        super.afterNavigation();
        viewTitle.setText(getCurrentPageTitle());
    }

    /**
     * The given text stays only until the next navigation, when afterNavigation replaces it.
     */
    public void updateTitle(String title) {
        viewTitle.setText(title);
    }

    @Override
    public String getPageTitle() {
        return getCurrentPageTitle();
    }

    /**
     * Lookup order: the content's own dynamic title, then its translated PageTitleTranslationKey,
     * then a non-blank PageTitle, else the key viewTitle.<SimpleName>. For AdminView the nav.admin
     * key is translated; an unannotated class named ReportView would use viewTitle.ReportView.
     */
    private String getCurrentPageTitle() {
        var component = getContent();
        if (component instanceof HasDynamicTitle) {
            return ((HasDynamicTitle) component).getPageTitle();
        }
        else {
            var translationKey = component.getClass().getAnnotation(PageTitleTranslationKey.class);
            if (translationKey != null && StringUtils.hasText(translationKey.value())) {
                return getTranslation(translationKey.value());
            }
            var title = component.getClass().getAnnotation(PageTitle.class);
            if (title != null && StringUtils.hasText(title.value())) {
                return title.value();
            }
            return getTranslation("viewTitle.%s".formatted(component.getClass().getSimpleName()));
        }
    }

}
