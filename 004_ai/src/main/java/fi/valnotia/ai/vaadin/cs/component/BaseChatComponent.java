/*
 * Abstract base for chat views that builds a top bar with optional extra items and an action menu
 * holding a new-chat item and a rating item. Subclasses implement reset and onRatingChange. On
 * attach it listens to window resizes and measures the body width once, and setInputWidths
 * switches between desktop and mobile layouts at getMenuBreakpointPx. In mobile layout the rating
 * moves into a submenu behind a star icon and the extra items move into a popover behind a chevron
 * button.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.BrowserWindowResizeListener;
import com.vaadin.flow.component.page.ExtendedClientDetails;
import com.vaadin.flow.component.popover.Popover;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.Element;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.server.WebBrowser;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.spring.chat.persistence.entity.UserIdentity;
import fi.valnotia.ai.vaadin.cs.HasTopbarComponent;
import fi.valnotia.ai.vaadin.cs.component.form.StarRatingComponent;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Optional;

import org.vaadin.lineawesome.LineAwesomeIcon;

public abstract class BaseChatComponent extends VerticalLayout implements HasTopbarComponent {
	@Serial
	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USER_AGENT = "UserAgent";

	/**
	 * One rating component is moved between the menu item and the submenu; each value change goes
	 * to onRatingChange.
	 */
	protected final StarRatingComponent chatRating = new StarRatingComponent(this::getTranslation);
	protected final HorizontalLayout topContainer = new HorizontalLayout();
	protected final MenuBar actionMenu = new MenuBar();

	protected final Class<? extends Component> viewClass;
	protected final UserIdentity userIdentity;

	/**
	 * Field initializers run in order, so new chat is the first menu item and the rating item is
	 * added after it.
	 */
	private final MenuItem startNewChat = actionMenu.addItem(LineAwesomeIcon.EDIT.create(), getTranslation("common.newChat"));
	/**
	 * Captured once at construction; it is empty when there is no current session.
	 */
	private final Optional<WebBrowser> browser;

	private MenuItem chatRatingMenuItem = actionMenu.addItem(chatRating, getTranslation("common.rateChat"));
	private Component extraItemsComponent = new HorizontalLayout();
	/**
	 * Starts as desktop, so a first width above 800 changes nothing and one of 800 or less
	 * switches to mobile.
	 */
	private boolean isMobile = false;
	private Registration listener;

	public BaseChatComponent(Class<? extends Component> viewClass, UserIdentity userIdentity) {
		this.viewClass = viewClass;
		this.userIdentity = userIdentity;
		browser = Optional.ofNullable(VaadinSession.getCurrent()).map(VaadinSession::getBrowser);

		setupStartNewChat();
		setupChatRating();
		setupActionMenu();
		setupTopbar();
	}

	public abstract void reset();

	protected abstract void onRatingChange(Integer newValue);

	//----------------------
	// UI
	//----------------------

	public MenuBar getMenuBar() {
		return actionMenu;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {

		// In the desktop layout, extra items are rebuilt on every attach and placed before the action menu.
		if (!isMobile) {
			// Drops the old extra-items component before a freshly built one replaces it.
			topContainer.remove(extraItemsComponent);
			extraItemsComponent = new HorizontalLayout(
				getExtraMenuItems().toArray(Component[]::new)
			);

			topContainer.addComponentAsFirst(extraItemsComponent);
		}

		super.onAttach(attachEvent);

		var page = attachEvent.getUI().getPage();

		// Kept so onDetach can remove it; each attach registers a new one.
		listener = page.addBrowserWindowResizeListener((BrowserWindowResizeListener & Serializable) event -> setInputWidths(event.getWidth()));
		// Measures the body width right after attach, since a resize event may never come.
		page.getExtendedClientDetails().refresh((ExtendedClientDetails details) -> setInputWidths(details.getBodyClientWidth()));
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		// Assumes onAttach ran first; listener is only assigned there.
		listener.remove();
		super.onDetach(detachEvent);
	}

	private void setInputWidths(int width) {

		// Returns when the mode would not change; for example 800 px counts as mobile and 801 px
		// as desktop.
		if (isMobile == width <= getMenuBreakpointPx()) {
			return;
		}

		isMobile = width <= getMenuBreakpointPx();

		if (isMobile) {
			// Removes the item's children so the rating component is free to be placed in its new
			// item.
			chatRatingMenuItem.removeAll();

			actionMenu.remove(chatRatingMenuItem);
			chatRatingMenuItem = actionMenu.addItem(LineAwesomeIcon.STAR_HALF_ALT_SOLID.create(), getTranslation("common.rateChat"));
			MenuItem ratingSubMenuItem = chatRatingMenuItem.getSubMenu().addItem(chatRating);
			preventDefaultClick(ratingSubMenuItem.getElement());

			topContainer.remove(extraItemsComponent);

			if(!getExtraMenuItems().isEmpty()){
				// A chevron button opens a popover listing the extra items; with no extra items an
				// empty layout is used.
				extraItemsComponent = new Button(new Icon(VaadinIcon.CHEVRON_DOWN));

				var extraItemsContainer = new VerticalLayout(getExtraMenuItems().toArray(Component[]::new));
				extraItemsContainer.setPadding(false);

				Popover extraItemsPopover = new Popover(extraItemsContainer);
				extraItemsPopover.setTarget(extraItemsComponent);
			}
			else {
				extraItemsComponent = new HorizontalLayout();
			}

			topContainer.addComponentAsFirst(extraItemsComponent);
		} else {
			chatRatingMenuItem.removeAll();
			actionMenu.remove(chatRatingMenuItem);
			// The new rating item is appended at the end of the menu, after new chat.
			chatRatingMenuItem = actionMenu.addItem(chatRating, getTranslation("common.rateChat"));
			preventDefaultClick(chatRatingMenuItem.getElement());

			topContainer.remove(extraItemsComponent);
			extraItemsComponent = new HorizontalLayout(getExtraMenuItems().toArray(Component[]::new));
			topContainer.addComponentAsFirst(extraItemsComponent);
		}
	}

	private void preventDefaultClick(Element element) {
		// The listener itself does nothing; the event data expression makes the browser call
		// preventDefault on each click of the element.
		element.addEventListener("click", (DomEventListener & Serializable)(e -> {}))
			.addEventData("event.preventDefault()");
	}

	protected String getUserAgent() {
		// Null when no browser details were available at construction.
		return browser.map(b -> b.getUserAgent()).orElse(null);
	}

	protected void setupStartNewChat() {
		startNewChat.setAriaLabel(getTranslation("common.newChat"));

		startNewChat.addClickListener(event -> {
			// Navigates to the view first and then clears this component's state through the
			// subclass reset.
			UI.getCurrent().navigate(viewClass);
			reset();
		});

		// The menu stays disabled until a subclass enables it, for example once a chat has
		// content.
		actionMenu.setEnabled(false);
	}

	protected void setupChatRating() {
		chatRating.addValueChangeListener(this::onRatingChange);
		preventDefaultClick(chatRatingMenuItem.getElement());
	}

	protected void setupActionMenu() {
		actionMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);
	}

	protected void setupTopbar() {
		topContainer.setAlignItems(Alignment.CENTER);
		topContainer.add(extraItemsComponent, actionMenu);
	}

	@Override
	public Component getTopbarComponent() {
		return topContainer;
	}

	/**
	 * Empty by default; subclasses override to show items before the action menu.
	 */
	protected List<? extends Component> getExtraMenuItems() {
		return List.of();
	}

	/**
	 * Widths at or below this value use the mobile layout.
	 */
	protected int getMenuBreakpointPx() {
		return 800;
	}
}
