/*
 * Wraps one full-width text area as a form whose value is the text area's string; the one-argument
 * constructor also sets its label.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextArea;

import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

public class TextAreaForm extends Div implements HasValueGetterSetter<String> {
	
	private static final long serialVersionUID = 1L;
	
	private final TextArea templateInput = new TextArea();
	
	public TextAreaForm(String label) {
		// Runs the no-argument constructor first so the text area is sized and added before its
		// label is set.
		this();
		this.templateInput.setLabel(label);
	}
	
	public TextAreaForm() {
		setWidthFull();
		templateInput.setWidthFull();
		add(templateInput);
	}

	@Override
	public String getValue() {
		return templateInput.getValue();
	}

	@Override
	public void setValue(String value) {
		templateInput.setValue(value);
	}

}
