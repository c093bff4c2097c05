/*
 * Subclasses supply reset and onRatingChange; the "new chat" item navigates to viewClass and then
 * calls reset, and each rating change is forwarded to onRatingChange. On attach, a window resize
 * listener and a single client-width request both feed setInputWidths, and the resize registration
 * is removed again on detach. The menu starts disabled and subclasses decide when to enable it.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.BrowserWindowResizeListener;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.dom.DomEventListener;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.shared.Registration;

import fi.valnotia.ai.vaadin.component.form.StarRatingComponent;

import java.io.Serial;
import java.io.Serializable;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Base class for chat components, handling common chat features between {@link AiChatComponent} and {@link AiImageComponent}.
 * <p/>
 * Provides a menu bar with "Start new chat" and "Rate chat" options.
 * This class moves the rating component into a submenu or back onto the menu bar depending on the screen width.
 */
abstract class BaseChatComponent extends VerticalLayout {

    /**
     * A width of up to and including 800 px counts as mobile.
     */
    private static final int BREAKPOINT_PX = 800;
    @Serial
    private static final long serialVersionUID = 1L;
    /**
     * Field initializers run in declaration order, so actionMenu and chatRating must be created
     * before the menu items that use them.
     */
    protected final StarRatingComponent chatRating = new StarRatingComponent(this::getTranslation);
    protected final MenuBar actionMenu = new MenuBar();
    private final MenuItem startNewChat = actionMenu.addItem(LineAwesomeIcon.EDIT.create(), getTranslation("common.newChat"));
    private MenuItem chatRatingMenuItem = actionMenu.addItem(chatRating, getTranslation("common.rateChat"));
    /**
     * Starts as desktop, so a first width above 800 changes nothing because the rating is already
     * on the menu bar.
     */
    private boolean isMobile = false;
    protected final Class<? extends Component> viewClass;
    private Registration listener;

    public BaseChatComponent(Class<? extends Component> viewClass) {
        this.viewClass = viewClass;

        setupStartNewChat();
        setupChatRating();
        setupActionMenu();
    }

    public abstract void reset();

    protected abstract void onRatingChange(Integer newValue);

    public MenuBar getMenuBar() {
        return actionMenu;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);

        Page page = attachEvent.getUI().getPage();

        listener = page.addBrowserWindowResizeListener((BrowserWindowResizeListener & Serializable) event -> setInputWidths(event.getWidth()));

        page.retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver & Serializable) receiver -> setInputWidths(receiver.getBodyClientWidth()));
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // Relies on onAttach having set the registration before detach.
        listener.remove();
        super.onDetach(detachEvent);
    }

    private void setInputWidths(int width) {
        // Do nothing if width has not changed between mobile/desktop
        if (this.isMobile == width <= BREAKPOINT_PX) {
            return;
        }

        this.isMobile = width <= BREAKPOINT_PX;
        if (this.isMobile) {
            // Frees chatRating from the old item before it is put into the new item.
            chatRatingMenuItem.removeAll();
            actionMenu.remove(chatRatingMenuItem);
            chatRatingMenuItem = actionMenu.addItem(LineAwesomeIcon.STAR_HALF_ALT_SOLID.create(), getTranslation("common.rateChat"));
            MenuItem ratingSubMenuItem = chatRatingMenuItem.getSubMenu().addItem(chatRating);
            // The empty listener exists only to send "event.preventDefault()" as event data, which
            // the client evaluates on each click of the rating item.
            ratingSubMenuItem.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
            }).addEventData("event.preventDefault()");
        }
        else {
            chatRatingMenuItem.removeAll();
            actionMenu.remove(chatRatingMenuItem);
            chatRatingMenuItem = actionMenu.addItem(chatRating, getTranslation("common.rateChat"));
            chatRatingMenuItem.getElement().addEventListener("click", (DomEventListener & Serializable) e -> {
            }).addEventData("event.preventDefault()");
        }
    }

    protected void setupStartNewChat() {
        startNewChat.setAriaLabel(getTranslation("common.newChat"));
        startNewChat.addClickListener((ComponentEventListener & Serializable) event -> {
            // Navigates to the view first and then resets this component's state.
            UI.getCurrent().navigate(viewClass);
            reset();
        });
        // The menu stays disabled until a subclass enables it.
        actionMenu.setEnabled(false);
    }

    protected void setupChatRating() {
        chatRating.addValueChangeListener(this::onRatingChange);
    }

    protected void setupActionMenu() {
        actionMenu.addThemeVariants(MenuBarVariant.LUMO_ICON);
        actionMenu.getStyle()
                .setPosition(Style.Position.FIXED)
                .setPaddingRight("5px")
                .setZIndex(1)
                .setFontSize("20px")
                .setRight("10px")
                .setTop("5px");
        add(actionMenu);
    }
}
