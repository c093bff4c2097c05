/*
 * Contract for an object that supplies one Vaadin component.
 */
package fi.valnotia.ai.vaadin.cs;

import com.vaadin.flow.component.Component;

public interface HasTopbarComponent {

    Component getTopbarComponent();
}
