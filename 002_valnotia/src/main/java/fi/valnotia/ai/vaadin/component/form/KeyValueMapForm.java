/*
 * Editable map from string keys to values, shown as a stack of KeyValueInput rows above a menu
 * that adds string, integer, decimal or boolean rows. The rows are tracked both in parameterInputs
 * and in the content Div. setValue replaces all rows with one per map entry. getValue folds the
 * rows back, in display order, into an insertion-ordered map.
 */
package fi.valnotia.ai.vaadin.component.form;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.contextmenu.SubMenu;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import fi.valnotia.ai.vaadin.entity.HasValueGetterSetter;
import fi.valnotia.utils.string.StringUtils;

import java.io.Serial;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

public class KeyValueMapForm extends VerticalLayout implements HasValueGetterSetter<Map<String, Object>> {

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Mirrors the rows inside content. getValue reads only this list, so each row is added to or
	 * removed from both.
	 */
	private final List<KeyValueInput<?, ?>> parameterInputs = new ArrayList<>();

	/**
	 * Rows live in their own Div above the menu bar, so setValue can remove them without touching
	 * the menu.
	 */
	private Div content = new Div();

	public KeyValueMapForm() {
		setWidthFull();
		content.setWidthFull();
		add(content);
		addButtons();
	}

	public KeyValueMapForm(final Map<String, Object> keyValueMap) {
		this();
		setValue(keyValueMap);
	}

	private void addButtons() {
		final MenuBar menuBar = new MenuBar();
		menuBar.addThemeVariants(MenuBarVariant.LUMO_ICON);
		// The main item adds a string row. The chevron item opens a submenu for the other value
		// types.
		final MenuItem addStringBtn = menuBar.addItem(getTranslation("component.form.keyValueForm.addString"));
		final MenuItem dropdownBtn = menuBar.addItem(new Icon(VaadinIcon.CHEVRON_DOWN));
		final SubMenu dropdown = dropdownBtn.getSubMenu();
		final MenuItem addIntBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addInt"));
		final MenuItem addNumberBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addNumeric"));
		final MenuItem addBoolBtn = dropdown.addItem(getTranslation("component.form.keyValueForm.addBool"));
		add(menuBar);

		addStringBtn.addClickListener(e -> addParameterInput(new KeyValueInput<>(new TextField())));
		addIntBtn.addClickListener(e -> {
			final IntegerField field = new IntegerField();
			field.setStepButtonsVisible(true);
			addParameterInput(new KeyValueInput<>(field));
		});
		// Rows added from the menu start empty, so getValue skips them until a key is typed.
		addNumberBtn.addClickListener(e -> addParameterInput(new KeyValueInput<NumberField, Double>(new NumberField())));
		addBoolBtn.addClickListener(e -> addParameterInput(new KeyValueInput<>(new Checkbox())));
	}

	private void addParameterInput(final KeyValueInput<?, ?> parameterInput) {
		parameterInputs.add(parameterInput);
		content.add(parameterInput);
		// The handler captures this row, so its trash button removes exactly this row from the
		// list and the Div.
		parameterInput.addRemoveHandler(() -> {
			parameterInputs.remove(parameterInput);
			content.remove(parameterInput);
		});
	}

	@Override
	public void setValue(final Map<String, Object> keyValueMap) {
		// Only tracked rows are removed from content, so the menu bar outside it stays.
		parameterInputs.forEach(content::remove);
		parameterInputs.clear();
		// A null map leaves the form with no rows, the same as an empty map.
		if (keyValueMap != null) {
			// Rows follow the map's iteration order, and KeyValueInput.of picks each editor from
			// the runtime type of the value.
			keyValueMap.entrySet().stream()
				.map(KeyValueInput::of)
				.forEach(this::addParameterInput);
		}
	}

	/**
	 * LinkedHashMap.put accepts null values, which Collectors.toMap would reject. A key keeps the
	 * position of its first row. For rows b=1, a=2, b=3 the result is {b=3, a=2}.
	 */
	@Override
	public Map<String, Object> getValue() {
		// Rows whose key has no text are skipped. A repeated key keeps the value of the last such
		// row, and an empty field gives a null value.
		return parameterInputs.stream()
			.filter(field -> StringUtils.hasText(field.getKey()))
			.map(KeyValueInput::getValue)
			.collect(LinkedHashMap<String, Object>::new, (map, entry) -> map.put(entry.getKey(), entry.getValue()),
				Map::putAll);
	}

}
