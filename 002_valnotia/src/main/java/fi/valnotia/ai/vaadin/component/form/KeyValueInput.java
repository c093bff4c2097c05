/*
 * One editable row that pairs a text key with a value field of any Vaadin input type, plus a trash
 * button whose action the owner supplies. The row's value is exchanged as a map entry. The static
 * of factories choose the field from the runtime class of a value: String, Boolean, Double and
 * Integer get matching editors. Any other value is shown as its toString text in a disabled text
 * field.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.shared.InputField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;

import java.io.Serial;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Map.Entry;

import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * TField must be both a component and an input field whose value type is TType. This lets the row
 * set its label and width and read and write the value with one type.
 */
public class KeyValueInput<TField extends Component & InputField<AbstractField.ComponentValueChangeEvent<TField, TType>, TType>, TType> extends HorizontalLayout implements HasValueGetterSetter<Entry<String, TType>> {

	@Serial
	private static final long serialVersionUID = 1L;

	private final TextField keyInput = new TextField();
	private final TField valueInput;

	/**
	 * A single handler, replaced by each addRemoveHandler call. The trash button does nothing
	 * while it is unset.
	 */
	private Runnable onRemove;

	public KeyValueInput(final TField valueInput) {
		this.valueInput = valueInput;
		setWidthFull();
		addClassName("items-end");

		keyInput.setLabel(getTranslation("component.form.keyValueInput.key"));
		keyInput.setWidth("40%");
		add(keyInput);

		valueInput.setLabel(getTranslation("component.form.keyValueInput.value"));
		valueInput.setWidth("40%");
		add(valueInput);

		final Div div = new Div();
		div.setWidth("20%");
		div.addClassNames("flex", "justify-end");
		add(div);

		final Button removeBtn = new Button(LineAwesomeIcon.TRASH_ALT.create());
		removeBtn.addClickListener(e -> {
			if (onRemove != null) {
				onRemove.run();
			}
		});
		div.add(removeBtn);
	}

	public KeyValueInput(final TField valueInput, final Entry<String, TType> entry) {
		this(valueInput);
		setValue(entry);
	}

	public KeyValueInput(final TField valueInput, final String key, final TType value) {
		// Map.entry rejects a null key or value, so this constructor needs both to be non-null.
		this(valueInput, Map.entry(key, value));
	}

	public void addRemoveHandler(final Runnable onRemove) {
		this.onRemove = onRemove;
	}

	public String getKey() {
		return keyInput.getValue();
	}

	/**
	 * SimpleImmutableEntry is used because it accepts a null value, unlike Map.entry.
	 */
	@Override
	public Entry<String, TType> getValue() {
		// The value is null when the value field has been cleared.
		return new AbstractMap.SimpleImmutableEntry<>(keyInput.getValue(), valueInput.getValue());
	}

	@Override
	public void setValue(final Entry<String, TType> value) {
		keyInput.setValue(value.getKey());
		valueInput.setValue(value.getValue());
	}

	public static KeyValueInput<?, ?> of(final Entry<String, Object> entry) {
		return of(entry.getKey(), entry.getValue());
	}

	public static KeyValueInput<?, ?> of(final String key, final Object value) {
		// The checks run in order, and the first match picks the editor. A Long such as 5L matches
		// none of them. It shows as a disabled field with "5", and getValue later returns it as
		// the String "5".
		if (value instanceof String s) {
			return new KeyValueInput<>(new TextField(), key, s);
		}
		if (value instanceof Boolean b) {
			return new KeyValueInput<>(new Checkbox(), key, b);
		}
		if (value instanceof Double d) {
			return new KeyValueInput<>(new NumberField(), key, d);
		}
		if (value instanceof Integer i) {
			final IntegerField field = new IntegerField();
			// Step buttons show + and − controls for the integer.
			field.setStepButtonsVisible(true);
			return new KeyValueInput<>(field, key, i);
		}
		else {
			// Unsupported value types are shown read-only as text
			final TextField field = new TextField();
			field.setEnabled(false);
			return new KeyValueInput<>(field, key, value.toString());
		}
	}
}
