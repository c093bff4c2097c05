package fi.valnotia.ai.vaadin.cs.util;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.sidenav.SideNav;
import com.vaadin.flow.component.sidenav.SideNavItem;

/**
 * Builder class for fluently creating a SideNav component.
 * <p>
 * This class provides a fluent API for creating and configuring a SideNav component,
 * allowing for easy addition of items and setting of properties.
 * </p>
 */
public class SideNavBuilder {

    /**
     * One SideNav per builder. build returns this same instance, so calls made after build still
     * change it.
     */
    private final SideNav sideNav = new SideNav();

    /**
     * Sets the label for the SideNav.
     *
     * @param label The label to set.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder setLabel(String label) {
        sideNav.setLabel(label);
        return this;
    }

    /**
     * Sets whether the SideNav is collapsible.
     *
     * @param isCollapsible True if the SideNav should be collapsible, false otherwise.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder setCollapsible(boolean isCollapsible) {
        sideNav.setCollapsible(isCollapsible);
        return this;
    }

    /**
     * Sets whether the SideNav is expanded.
     *
     * @param isExpanded True if the SideNav should be expanded, false otherwise.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder setExpanded(boolean isExpanded) {
        sideNav.setExpanded(isExpanded);
        return this;
    }

    /**
     * Adds a SideNavItem to the SideNav.
     *
     * @param item The SideNavItem to be added.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItem(SideNavItem item) {
        sideNav.addItem(item);
        return this;
    }

    /**
     * Adds a SideNavItem to the SideNav.
     *
     * @param label The label for the SideNavItem.
     * @param path The path for the SideNavItem.
     * @param prefix The prefix component for the SideNavItem.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItem(String label, String path, Component prefix) {
        // Adds the item with no permission check.
        return addNavItem(new SideNavItem(label, path, prefix));
    }

    /**
     * Adds a SideNavItem to the SideNav only if the user has permission to access the specified view.
     *
     * @param label The label for the SideNavItem.
     * @param viewClass The class of the view to check permissions for.
     * @param prefix The prefix component for the SideNavItem.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItemIfAllowed(String label, Class<? extends Component> viewClass, Component prefix) {
        // Permission is evaluated for the current user at call time, so a built nav reflects the
        // user who was current while it was built.
        return (AuthUtils.isViewAllowed(viewClass)) ? addNavItem(new SideNavItem(label, viewClass, prefix)) : this;
    }

    /**
     * Adds a SideNavItem to the SideNav only if the user has permission to access the specified view
     * and an additional condition is met.
     *
     * @param label The label for the SideNavItem.
     * @param viewClass The class of the view to check permissions for.
     * @param prefix The prefix component for the SideNavItem.
     * @param additionalCondition An additional condition that must be true for the item to be added.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItemIfAllowed(String label, Class<? extends Component> viewClass, Component prefix, boolean additionalCondition) {
        // isViewAllowed is called before additionalCondition is looked at, so the permission check
        // runs even when the condition is false.
        return (AuthUtils.isViewAllowed(viewClass) && additionalCondition) ? addNavItem(new SideNavItem(label, viewClass, prefix)) : this;
    }

    /**
     * Adds a SideNavItem to the SideNav only if the user has permission to access the specified view.
     *
     * @param item The SideNavItem to be added.
     * @param viewClass The class of the view to check permissions for.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItemIfAllowed(SideNavItem item, Class<? extends Component> viewClass) {
        // The caller builds the item even when it is left out.
        return (AuthUtils.isViewAllowed(viewClass)) ? addNavItem(item) : this;
    }

    /**
     * Adds a SideNavItem to the SideNav only if the user has permission to access the specified view
     * and an additional condition is met.
     *
     * @param item The SideNavItem to be added.
     * @param viewClass The class of the view to check permissions for.
     * @param additionalCondition An additional condition that must be true for the item to be added.
     * @return This builder instance for method chaining.
     */
    public SideNavBuilder addNavItemIfAllowed(SideNavItem item, Class<? extends Component> viewClass, boolean additionalCondition) {
        return (AuthUtils.isViewAllowed(viewClass) && additionalCondition) ? addNavItem(item) : this;
    }

    /**
     * Builds and returns the SideNav component.
     *
     * @return The constructed SideNav component.
     */
    public SideNav build() {
        return sideNav;
    }

}
