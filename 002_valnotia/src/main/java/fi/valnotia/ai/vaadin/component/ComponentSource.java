/*
 * Supplies a component with a sort order, 1 by default; sources sort ascending, so order 0 comes
 * before 1.
 */
package fi.valnotia.ai.vaadin.component;

import com.vaadin.flow.component.Component;

public interface ComponentSource<T extends Component> extends Comparable<ComponentSource<T>> {
	Component getComponent();

	default int getOrder() {
		return 1;
	}

	@Override
	default int compareTo(ComponentSource<T> other) {
		return this.getOrder() - other.getOrder();
	}
}
