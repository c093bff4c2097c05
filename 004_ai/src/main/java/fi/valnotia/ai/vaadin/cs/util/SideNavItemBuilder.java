/*
 * Wraps a single SideNavItem created from the constructor's label. Each setter changes that same
 * item and returns the builder for chaining. build returns the item itself, so later setter calls
 * still change an item that was already built.
 */
package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.sidenav.SideNavItem;

public class SideNavItemBuilder {

    private final SideNavItem sideNavItem;

    public SideNavItemBuilder(String label) {
        this.sideNavItem = new SideNavItem(label);
    }

    /**
     * Sets the route from the view class and the prefix on the existing item. A later call to
     * either overload overwrites both.
     */
    public SideNavItemBuilder createBaseItem(Class<? extends Component> viewClass, Component prefixComponent) {
        sideNavItem.setPath(viewClass);
        sideNavItem.setPrefixComponent(prefixComponent);
        return this;
    }

    public SideNavItemBuilder createBaseItem(String path, Component prefixComponent) {
        sideNavItem.setPath(path);
        sideNavItem.setPrefixComponent(prefixComponent);
        return this;
    }

    public SideNavItemBuilder setOpenInNewTab(boolean shouldOpenInNewTab) {
        sideNavItem.setOpenInNewBrowserTab(shouldOpenInNewTab);
        return this;
    }

    public SideNavItem build() {
        return sideNavItem;
    }

}
