/*
 * Supplies a component with a sort order and an optional title translation key. Sources compare by
 * order, which defaults to 1, so sorting puts lower orders first.
 */
package fi.valnotia.ai.vaadin.cs.component;

import com.vaadin.flow.component.Component;

import java.util.Optional;

public interface ComponentSource<T extends Component> extends Comparable<ComponentSource<T>> {

	Component getComponent();

	default int getOrder() {
		return 1;
	};
	
	default Optional<String> getTitleTranslationKey() {
		return Optional.empty();
	};

	@Override
	default int compareTo(final ComponentSource<T> other) {
		return this.getOrder() - other.getOrder();
	}
	
}
