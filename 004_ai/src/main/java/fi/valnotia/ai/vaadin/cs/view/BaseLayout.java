/*
 * Provides an application shell with a side drawer and a top bar. Subclasses customise the drawer
 * through overridable hooks (header image, nav routes and sections, default profile and admin
 * entries, version line, language select), which the constructor calls once while building the
 * drawer. After each navigation, afterNavigation rebuilds the top bar from the current content
 * view: its title, a secure or non-secure label taken from annotations, an optional view-specific
 * component, and a help icon when tool documentation is configured. The replaceable top-bar and
 * drawer parts are kept in fields that always point at the component currently attached, so that
 * each refresh can swap it in place.
 */
package fi.valnotia.ai.vaadin.cs.view;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.html.Header;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.BrowserWindowResizeListener;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.i18n.I18NProvider;
import com.vaadin.flow.router.AfterNavigationEvent;
import com.vaadin.flow.router.AfterNavigationObserver;
import com.vaadin.flow.router.HasDynamicTitle;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.spring.chat.VersionInfoConfigurator;
import fi.valnotia.ai.vaadin.cs.HasTopbarComponent;
import fi.valnotia.ai.vaadin.cs.ToolConfigurationService;
import fi.valnotia.ai.vaadin.cs.UserProfileService;
import fi.valnotia.ai.vaadin.cs.annotation.NonSecure;
import fi.valnotia.ai.vaadin.cs.annotation.Secure;
import fi.valnotia.ai.vaadin.cs.component.LanguageSelect;
import fi.valnotia.ai.vaadin.cs.component.ToolDocumentationComponent;
import fi.valnotia.ai.vaadin.cs.translations.PageTitleTranslationKey;
import fi.valnotia.ai.vaadin.cs.util.AuthUtils;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import org.vaadin.lineawesome.LineAwesomeIcon;

@CssImport("./styles/ai-vaadin-cs-styles.css")
public abstract class BaseLayout extends AppLayout implements HasDynamicTitle, AfterNavigationObserver {
  
  @Serial
  private static final long serialVersionUID = 1L;
  private final HorizontalLayout topContainer = new HorizontalLayout();
  private final HorizontalLayout viewTitleContainer = new HorizontalLayout();
  private final H2 viewTitle = new H2();
  /**
   * helpIcon, securityLabel, viewTopComponent and headerImagePart must always reference the
   * component actually attached, because replace() looks the old component up by identity.
   */
  private Div helpIcon = new Div();
  private SecureLabel securityLabel = SecureLabel.empty();
  private Component viewTopComponent = new Div();
  private VerticalLayout drawerLayout = new VerticalLayout();
  private Header headerImagePart = new Header();
  private final ToolConfigurationService toolConfigurationService;
  private final UserProfileService userProfileService;
  private final I18NProvider i18nProvider;
  
  public BaseLayout(ToolConfigurationService toolConfigurationService,
                    UserProfileService userProfileService,
                    I18NProvider i18nProvider) {
    this.toolConfigurationService = toolConfigurationService;
    this.userProfileService = userProfileService;
    this.i18nProvider = i18nProvider;
    
    viewTitle.addClassNames("text-l", "m-0");
    topContainer.addClassName("mr-s");
    topContainer.setWidthFull();
    topContainer.setMargin(false);
    topContainer.setPadding(false);
    topContainer.setAlignItems(FlexComponent.Alignment.CENTER);
    // Order in the bar: title and label, then the view's own component, then the help icon.
    // expand() gives the title container the remaining width.
    topContainer.add(viewTitleContainer, viewTopComponent, helpIcon);
    topContainer.expand(viewTitleContainer);
    
    viewTitleContainer.setMargin(false);
    viewTitleContainer.setPadding(false);
    viewTitleContainer.setAlignItems(FlexComponent.Alignment.CENTER);
    viewTitleContainer.add(viewTitle, securityLabel);
    
    // Makes the drawer the primary section, so it spans the full height beside the navbar.
    setPrimarySection(Section.DRAWER);
    // These calls invoke the overridable hooks from the superclass constructor. Subclass overrides
    // therefore run before the subclass's own field initializers and constructor body, and must
    // not depend on that state.
    addDrawerContent();
    addHeaderContent();
  }
  
  /**
   * Swaps the drawer header. The field is updated after replace so that the next call finds the
   * component that is now attached.
   */
  public void updateHeaderImage(Image image) {
    final var updated = new Header(image);
    drawerLayout.replace(headerImagePart, updated);
    headerImagePart = updated;
  }
  
  /**
   * Null means no image, and addDrawerContent then keeps the empty Header.
   */
  public Image createHeaderImage() {
    return null;
  }
  
  public List<SideNavItem> createNavRoutes() {
    return List.of();
  }
  
  public List<SideNav> createNavSections() {
    return List.of();
  }
  
  public boolean generateDefaultProfileRoute() { return true; }
  
  public boolean generateDefaultAdminRoute() { return true; }
  
  public boolean displayAppVersion() {
    return true;
  }
  
  public boolean generateLanguageSelect() {
    return true;
  }
  
  private void addDrawerContent() {
    drawerLayout.getStyle().setOverflow(Style.Overflow.AUTO);
    drawerLayout.setPadding(false);
    final var headerImage = createHeaderImage();
    if (headerImage != null) {
      headerImagePart = new Header(headerImage);
    }
    final var scroller = new Scroller(createNavigation());
    scroller.setWidthFull();
    drawerLayout.add(headerImagePart, scroller);
    if (displayAppVersion()) {
      drawerLayout.add(createVersionInfoContent(VersionInfoConfigurator.getAppVersion()));
    }
    addToDrawer(drawerLayout);
  }
  
  private VerticalLayout createVersionInfoContent(String appVersion) {
    final var layout = new VerticalLayout();
    layout.setPadding(false);
    layout.setSpacing(false);
    layout.setAlignItems(FlexComponent.Alignment.CENTER);
    layout.setWidth("90%");
    
    final var versionSpan = new Span(appVersion);
    versionSpan.getStyle().set("font-style", "italic");
    layout.add(versionSpan);
    return layout;
  }
  
  /**
   * Navigation sections come first. A main SideNav is added only if there are routes or a profile
   * entry. createNavRoutes is called twice, once to test for emptiness and once to add items, so
   * an override should return the same items on each call.
   */
  private VerticalLayout createNavigation() {
    final var layout = new VerticalLayout();
    layout.setSpacing(true);
    layout.setSizeUndefined();
    createNavSections().forEach(nav -> {
      nav.setWidthFull();
      layout.add(nav);
    });
    if (!createNavRoutes().isEmpty() || generateDefaultProfileRoute()) {
      final var sideNav = new SideNav();
      sideNav.setWidthFull();
      createNavRoutes().forEach(sideNav::addItem);
      if (generateDefaultProfileRoute()) {
        sideNav.addItem(new SideNavItem(getTranslation("nav.profile"), "profile", LineAwesomeIcon.USER.create()));
      }
      layout.add(sideNav);
    }
    // The admin check happens once, while the layout is being built, not on each navigation.
    if (AuthUtils.isAdminUser() && generateDefaultAdminRoute()) {
      final var adminNav = new SideNav("Admin");
      adminNav.setCollapsible(true);
      adminNav.setExpanded(true);
      adminNav.addItem(new SideNavItem(getTranslation("nav.admin"), "admin", LineAwesomeIcon.USER_SHIELD_SOLID.create()));
      adminNav.setWidthFull();
      layout.add(adminNav);
    }
    if (generateLanguageSelect()) {
      layout.add(new LanguageSelect(userProfileService, i18nProvider));
    }
    return layout;
  }
  
  private void addHeaderContent() {
    DrawerToggle toggle = new DrawerToggle();
    toggle.getElement().setAttribute("aria-label", getTranslation("view.baseLayout.menuToggle"));
    // The first argument turns off touch optimisation for the navbar.
    addToNavbar(false, toggle, topContainer);
  }
  
  @Override
  public void afterNavigation(AfterNavigationEvent event) {
    // Update title component
    viewTitle.setText(getCurrentPageTitle());
    
    // Update top component bar
    final var newLabel = getSecurityLabel();
    final var newTopbarComponent = getTopbarComponent();
    // Each replace uses the old field value, and the field is then pointed at the new component,
    // so the next navigation can replace it again.
    viewTitleContainer.replace(securityLabel, newLabel);
    securityLabel = newLabel;
    topContainer.replace(viewTopComponent, newTopbarComponent);
    viewTopComponent = newTopbarComponent;
    
    // Update help icon
    final var newHelp = buildHelp();
    topContainer.replace(helpIcon, newHelp);
    helpIcon = newHelp;
  }
  
  public void updateTitle(String title) {
    viewTitle.setText(title);
  }
  
  @Override
  public String getPageTitle() {
    return getCurrentPageTitle();
  }
  
  private String getCurrentPageTitle() {
    final var component = getContent();
    if (component instanceof HasDynamicTitle) {
      return ((HasDynamicTitle) component).getPageTitle();
    }
    final var translationKey = component.getClass().getAnnotation(PageTitleTranslationKey.class);
    if (translationKey != null && StringUtils.hasText(translationKey.value())) {
      return getTranslation(translationKey.value());
    }
    final var title = component.getClass().getAnnotation(PageTitle.class);
    if (title != null && StringUtils.hasText(title.value())) {
      return title.value();
    }
    return getTranslation("viewTitle.%s".formatted(component.getClass().getSimpleName()));
  }
  
  /**
   * Looks up the "documentation" parameter keyed by the content view's simple class name. A
   * missing or empty value yields an empty Div, so the top bar always has a component to replace
   * on the next navigation.
   */
  private Div buildHelp() {
    final var contentViewName = getContent().getClass().getSimpleName();
    final var toolDocumentation = toolConfigurationService.getParameter(contentViewName, "documentation");
    if (toolDocumentation.isEmpty() || StringUtils.isNullOrEmpty(toolDocumentation.get())) {
      return new Div();
    }
    final Component icon = LineAwesomeIcon.INFO_CIRCLE_SOLID.create();
    icon.getElement().getStyle().set("vertical-align", "top");
    final var moreInfo = new Div(icon);
    moreInfo.addClassNames("text-primary", "inline-block", "mr-s");
    moreInfo.getElement().getStyle().setCursor("pointer");
    
    // The documentation dialog is created on every navigation that has documentation, and is only
    // opened on click.
    final var documentationComponent = new ToolDocumentationComponent(toolDocumentation.get(), contentViewName);
    
    // The intersection cast makes the lambda serializable, so the listener can be serialized with
    // the session.
    moreInfo.addClickListener((ComponentEventListener<ClickEvent<Div>> & Serializable) click -> documentationComponent.open());
    return moreInfo;
  }
  
  private Component getTopbarComponent() {
    final var component = getContent();
    if (component instanceof HasTopbarComponent tb) {
      return tb.getTopbarComponent();
    }
    return new Div();
  }
  
  private SecureLabel getSecurityLabel() {
    final var component = getContent();
    final var secure = component.getClass().getAnnotation(Secure.class);
    if (secure != null) {
      return new SecureLabel(true, getTranslation(secure.translationKey()), secure.textVisibilityBreakpoint());
    }
    final var nonSecure = component.getClass().getAnnotation(NonSecure.class);
    if (nonSecure != null) {
      return new SecureLabel(false, getTranslation(nonSecure.translationKey()), nonSecure.textVisibilityBreakpoint());
    }
    return SecureLabel.empty();
  }
  
  /**
   * Title suffix showing "- text" plus a shield or globe icon. When a breakpoint is set, the text
   * is hidden at window widths up to and including that breakpoint, and only the icon, with the
   * text as its tooltip, remains.
   */
  private static class SecureLabel extends HorizontalLayout {
    
    @Serial
    private static final long serialVersionUID = 1L;
    private final H2 separator = new H2("-");
    private final H2 labelText = new H2();
    private final int textBreakpoint;
    
    private Registration listener = null;
    private boolean isMobile = false;
    
    /**
     * Empty placeholder with no children. The breakpoint of -1 makes onAttach skip registering
     * listeners.
     */
    private SecureLabel() {
      textBreakpoint = -1;
    }
    
    public SecureLabel(boolean isSecure, String textContent, int textBreakpoint) {
      this.textBreakpoint = textBreakpoint;
      setMargin(false);
      setPadding(false);
      setAlignItems(FlexComponent.Alignment.CENTER);
      
      separator.addClassNames("text-l", "m-0");
      labelText.setText(textContent);
      labelText.addClassNames("text-l", "m-0");
      
      final Icon icon;
      if (isSecure) {
        icon = VaadinIcon.SHIELD.create();
      }
      else {
        icon = VaadinIcon.GLOBE_WIRE.create();
      }
      icon.getStyle().setFlexShrink("0");
      icon.setTooltipText(textContent);
      
      this.add(separator, labelText, icon);
    }
    
    public void setTextVisible(boolean visible) {
      separator.setVisible(visible);
      labelText.setVisible(visible);
    }
    
    public static SecureLabel empty() { return new SecureLabel(); }
    
    @Override
    protected void onAttach(AttachEvent attachEvent) {
      super.onAttach(attachEvent);
      // A breakpoint of zero or less disables the responsive text toggle, so the text always stays
      // visible.
      if (textBreakpoint <= 0) return; // No text visibility breakpoint set
      
      final var page = attachEvent.getUI().getPage();
      
      // Listens for window resizes and also asks once for the current body width, so the text
      // state is right before the user resizes anything.
      this.listener = page.addBrowserWindowResizeListener((BrowserWindowResizeListener & Serializable) event -> handleResize(event.getWidth()));
      page.getExtendedClientDetails().refresh((SerializableConsumer<ExtendedClientDetails> & Serializable) details -> handleResize(details.getBodyClientWidth()));
    }
    
    @Override
    protected void onDetach(DetachEvent detachEvent) {
      // The listener is null when no breakpoint was set, because onAttach returned before
      // registering it.
      if (listener != null) {
        listener.remove();
      }
      super.onDetach(detachEvent);
    }
    
    /**
     * Acts only on a change of state. With a breakpoint of 600, a width of 500 sets isMobile and
     * hides the text, and 800 shows it again. Since isMobile starts false, a first width above the
     * breakpoint changes nothing.
     */
    private void handleResize(int width) {
      if (isMobile == (width <= textBreakpoint)) {
        return;
      }
      isMobile = width <= textBreakpoint;
      this.setTextVisible(!isMobile);
    }
  }
}
