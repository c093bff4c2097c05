/*
 * Edits one map entry as a row of a key text field, a value field of any Vaadin input type and a
 * delete button that runs the handler set by addRemoveHandler. getValue reads both fields into a
 * new entry each time, and setValue writes the key, then the value. The static of() factories
 * choose the value field from the runtime type of the value, so each entry of a Map<String,
 * Object> gets a matching field.
 */
package fi.valnotia.ai.vaadin.cs.component.form;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.InputField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.cs.HasValueGetterSetter;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Map;

import org.vaadin.lineawesome.LineAwesomeIcon;

public class KeyValueInput
		<TField extends Component & InputField<AbstractField.ComponentValueChangeEvent<TField, TType>, TType>, TType>
		extends HorizontalLayout
		implements HasValueGetterSetter<Map.Entry<String, TType>> {

	private static final long serialVersionUID = 1L;

	private final TextField keyInput = new TextField();
	/**
	 * Its label and 40% width are overwritten in the constructor.
	 */
	private final TField valueInput;

	/**
	 * A single handler; a later addRemoveHandler call replaces it, and a click with none set does
	 * nothing.
	 */
	private Runnable onRemove;

	public KeyValueInput(TField valueInput) {
		this.valueInput = valueInput;

		this.setWidthFull();
		this.addClassName("items-end");

		this.keyInput.setLabel(this.getTranslation("component.form.keyValueInput.key"));
		this.keyInput.setWidth("40%");
		this.add(this.keyInput);

		valueInput.setLabel(this.getTranslation("component.form.keyValueInput.value"));
		valueInput.setWidth("40%");
		this.add(valueInput);

		var div = new Div();
		div.setWidth("20%");
		div.addClassNames("flex", "justify-end");
		this.add(div);

		var removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
        removeBtn.addClickListener((ComponentEventListener & Serializable) event -> {
			if (onRemove != null) {
				onRemove.run();
			}
		});
		div.add(removeBtn);
	}

	public KeyValueInput(TField valueInput, Map.Entry<String, TType> entry) {
		this(valueInput);

		this.setValue(entry);
	}

	public KeyValueInput(TField valueInput, String key, TType value) {
		this(valueInput, Map.entry(key, value));
	}

	public void addRemoveHandler(Runnable onRemove) {
		this.onRemove = onRemove;
	}

	public String getKey() {
		return this.keyInput.getValue();
	}

	@Override
	public Map.Entry<String, TType> getValue() {
		// A fresh entry each call, so changing it does not touch the fields.
		return new AbstractMap.SimpleEntry<>(
				this.keyInput.getValue(),
				this.valueInput.getValue()
		);
	}

	@Override
	public void setValue(Map.Entry<String, TType> value) {
		this.keyInput.setValue(value.getKey());
		this.valueInput.setValue(value.getValue());
	}

	public static KeyValueInput<?, ?> of(Map.Entry<String, Object> entry) {
		return of(entry.getKey(), entry.getValue());
	}

	public static KeyValueInput<?, ?> of(String key, Object value) {
		// Chosen by exact runtime type: String, Boolean, Double and Integer get editable fields,
		// and anything else, such as a Long 5L, falls through to a disabled text field showing
		// value.toString(), here "5".
		if (value instanceof String s) {
			return new KeyValueInput<>(
					new TextField(),
					key,
					s
			);
		} else if (value instanceof Boolean b) {
			return new KeyValueInput<>(
					new Checkbox(),
					key,
					b
			);
		} else if (value instanceof Double d) {
			return new KeyValueInput<>(
					new NumberField(),
					key,
					d
			);
		} else if (value instanceof Integer i) {
			var field = new IntegerField();
			field.setStepButtonsVisible(true);
			return new KeyValueInput<>(
					field,
					key,
					i
			);
		} else {
			var field = new TextField();
			field.setEnabled(false);
			// The field only shows a value it cannot edit, so the value is read back as it was given.
			return new KeyValueInput<>(
					field,
					key,
					value.toString()
			) {
				@Override
				@SuppressWarnings("unchecked")
				public Map.Entry<String, String> getValue() {
					// For 5L the returned entry holds the Long 5L, not the shown "5". The cast
					// through Map.Entry<String, ?> lets an entry holding any object pass as the
					// Entry<String, String> the anonymous subclass declares.
					return (Map.Entry<String, String>) (Map.Entry<String, ?>) new AbstractMap.SimpleEntry<>(getKey(), value);
				}
			};
		}
	}

}
