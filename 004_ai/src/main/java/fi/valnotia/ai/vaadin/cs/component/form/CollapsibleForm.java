/*
 * Wraps a form in a collapsible Details whose summary text is titleGenerator applied to the form's
 * value. The summary is recomputed at construction, on each open or close and on setValue, so
 * edits made inside appear in the title once the panel is toggled.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.details.Details;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;

import java.io.Serializable;
import java.util.function.Function;

public class CollapsibleForm<F extends Component & HasValueGetterSetter<FType>, FType> extends Details implements HasValueGetterSetter<FType> {

	private static final long serialVersionUID = 1L;

	private final F content;
	private final Function<FType, String> titleGenerator;

	public CollapsibleForm(F content, Function<FType, String> titleGenerator) {
		this.titleGenerator = titleGenerator;
		this.content = content;
		this.setWidthFull();
		this.add(content);

		// The generator first gets the form's initial value, before any setValue.
		this.setSummaryText(titleGenerator.apply(content.getValue()));

        this.addOpenedChangeListener((ComponentEventListener & Serializable) event -> {
			this.setSummaryText(titleGenerator.apply(content.getValue()));
		});
	}

	public F getForm() {
		return this.content;
	}

	@Override
	public void setValue(FType value) {
		this.content.setValue(value);
		this.setSummaryText(this.titleGenerator.apply(value));
	}

	@Override
	public FType getValue() {
		return this.content.getValue();
	}

}
